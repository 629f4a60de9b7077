/*
 * Queries Hub for roles that hold the ADMIN_UPDATE_APP permission by its Hub id. It then adds the
 * ADMIN_READ_APP permission to each of them through ringApi's role DAO. Any exception is logged as
 * a warning and leaves markApplied uncalled.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.jetpass.client.accounts.RoleClient
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import mu.KLogging
import org.springframework.stereotype.Component

@Component
class RefactoringSupportLowLevelReadAdminPermission : XdRefactoring() {
    companion object : KLogging()

    override fun getName(): String {
        return "Assign low level read admin permision to those who have low level admin"
    }

    override fun apply(meta: XdApplicationMetaData) {
        try {
            val client = hubClient.accountsClient.roleClient
            val filter = RoleClient.filter()
            filter.query("permission: " + Permission.ADMIN_UPDATE_APP.hubUuid)
            // Only the single page returned here is processed.
            val rolePage = client.getRolePage(filter, null)
            rolePage.items.forEach { role ->
                ringApi.roleDAO.addPermission(role, PermissionJSON().apply {
                    id = Permission.ADMIN_READ_APP.hubUuid
                })
            }

            markApplied()
        } catch (e: Exception) {
            logger.warn("Admin read permission cannot be applied", e)
        }
    }
}
