// Stand-in for the host's permission checks of the current user.
package jetbrains.charisma.persistent.security

import javax.ws.rs.ForbiddenException
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Security

fun Entity.hasPermission(permission: Permission): Boolean = (ServiceLocator.getBean("ringSecurity") as Security).hasPermission(this, permission)

fun assertAccess(allowed: Boolean) {
    if (!allowed) throw ForbiddenException()
}
