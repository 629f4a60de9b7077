// Stand-in for the host's legacy access to permission entities.
package jetbrains.youtrack.core.security.deprecated

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.security.XdPermission

class PermissionImpl private constructor(private val permission: Permission) {
    fun get(): Entity = XdPermission.of(permission).entity

    companion object {
        @JvmField val ADMIN_UPDATE_APP = PermissionImpl(Permission.ADMIN_UPDATE_APP)
        @JvmField val ADMIN_READ_APP = PermissionImpl(Permission.ADMIN_READ_APP)
        @JvmField val READ_HIDDEN_STUFF = PermissionImpl(Permission.READ_HIDDEN_STUFF)
    }
}
