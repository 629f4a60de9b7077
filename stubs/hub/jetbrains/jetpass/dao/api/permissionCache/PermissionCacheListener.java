// Stand-in for Hub's client library: told when the permission cache drops what it knew.
package jetbrains.jetpass.dao.api.permissionCache;

public interface PermissionCacheListener {
  default void invalidated() {}
}
