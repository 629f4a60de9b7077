// Stand-in for Hub's client library: a Hub user.
package jetbrains.jetpass.api.authority;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.rest.dto.ProfileJSON;
import jetbrains.jetpass.rest.dto.VcsUserNameJSON;

public interface User extends IdItem {
  String getLogin();
  String getName();
  Boolean isBanned();
  Boolean isGuest();
  ProfileJSON getProfile();
  Iterable<? extends UserGroup> getGroups();
  Iterable<? extends ProjectTeam> getTransitiveTeams();
  Iterable<? extends Project> getFavoriteProjects();
  Iterable<? extends VcsUserNameJSON> getVcsUserNames();
}
