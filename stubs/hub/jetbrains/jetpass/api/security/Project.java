// Stand-in for Hub's client library: a Hub project.
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.authority.ProjectTeam;

public interface Project extends IdItem {
  String getKey();
  String getName();
  Boolean isArchived();
  Boolean isGlobal();
  String getIcon();
  ProjectTeam getTeam();
  Iterable<? extends Resource> getResources();
}
