// Stand-in for Hub's client library: access to Hub's user groups.
package jetbrains.jetpass.dao.remote.api.authority;

import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.dao.api.MutableDAO;

public interface RemoteUserGroupDAO extends MutableDAO<UserGroup> {
  UserGroup getRootUserGroup();
  void addRole(String groupId, ProjectRole role);
}
