/*
 * Adapts the Hub client's permission cache to the host's permission query interfaces by wrapping
 * each step of a query chain. A user lookup gives a UserQuery, a permission or role on it gives an
 * AccessQuery, and toProject narrows that to another AccessQuery. Every call is delegated
 * unchanged, and each result is wrapped anew.
 */
package jetbrains.youtrack.ring.cache

import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.youtrack.api.ring.RingPermissionCache

/**
 * The host's permission queries answered by the Hub client's permission cache.
 */
class HubPermissionQueryCache(private val cache: PermissionCache) : RingPermissionCache {
    override fun user(userId: String) = UserQuery(cache.user(userId))

    override fun user(userId: String, b: Boolean) = UserQuery(cache.user(userId, b))

    override fun init() = cache.init()

    class UserQuery(private val access: PermissionCache.UserAccess) : RingPermissionCache.UserQuery {
        override fun withPermission(permissionId: String) = AccessQuery(access.withPermission(permissionId))

        override fun withRole(roleId: String) = AccessQuery(access.withRole(roleId))
    }

    /**
     * One class serves as both access query and project query, so toProject returns the same type
     * and the chain can continue.
     */
    class AccessQuery(private val access: PermissionCache.Access) : RingPermissionCache.AccessQuery, RingPermissionCache.ProjectQuery {
        override val accessibleProjects: Set<String> get() = access.accessibleProjects
        override val accessibleProjectsUnordered: Set<String> get() = access.accessibleProjectsUnordered

        override fun canAccess() = access.canAccess()

        override fun toProject(projectId: String) = AccessQuery(access.toProject(projectId))
    }
}
