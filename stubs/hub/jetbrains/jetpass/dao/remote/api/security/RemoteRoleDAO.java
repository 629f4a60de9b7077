// Stand-in for Hub's client library: access to Hub's roles.
package jetbrains.jetpass.dao.remote.api.security;

import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.dao.api.MutableDAO;

public interface RemoteRoleDAO extends MutableDAO<Role> {
  void addPermission(Role role, Permission permission);
}
