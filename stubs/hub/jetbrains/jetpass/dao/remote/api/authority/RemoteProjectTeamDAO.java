// Stand-in for Hub's client library: access to Hub's project teams.
package jetbrains.jetpass.dao.remote.api.authority;

import jetbrains.jetpass.api.authority.ProjectTeam;
import jetbrains.jetpass.dao.api.MutableDAO;

public interface RemoteProjectTeamDAO extends MutableDAO<ProjectTeam> {
  void includeGroup(String teamId, String groupId);
}
