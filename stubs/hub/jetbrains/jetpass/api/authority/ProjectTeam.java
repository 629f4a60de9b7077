// Stand-in for Hub's client library: the team of a Hub project.
package jetbrains.jetpass.api.authority;

import java.util.Collection;
import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.security.Project;

public interface ProjectTeam extends IdItem {
  String getName();
  Project getProject();
  Collection<? extends User> getUsers();
}
