// Stand-in for Hub's client library: access to roles in projects (no member is used).
package jetbrains.jetpass.dao.remote.api.security;

public interface RemoteProjectRoleDAO {}
