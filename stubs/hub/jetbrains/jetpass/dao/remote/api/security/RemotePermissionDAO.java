// Stand-in for Hub's client library: access to the permissions of all services.
package jetbrains.jetpass.dao.remote.api.security;

import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.dao.api.MutableDAO;

public interface RemotePermissionDAO extends MutableDAO<Permission> {}
