/*
 * Exports local roles to Hub as roles with the same name, description and permissions. Adding
 * first looks for a Hub role under the mapped default name or the local name and links to it by
 * updating it; only when none exists is a new role created. Update and remove address the role by
 * its stored Hub UUID.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.jetpass.client.accounts.RoleClient
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull

class RoleHubSyncAdapter : XdEntityHubSyncAdapter<XdRole>() {
    private val roleClient: RoleClient
        get() = hubClient.accountsClient.roleClient

    override fun add(role: XdRole): HubExportResult {
        try {
            // Both spellings are queried, so a role named as DefaultRole.DEVELOPER matches either
            // "Developer" or its local name, and the first hit is used.
            val hubRoles = roleClient.getRolePage(RoleClient.filter().query("name: {${role.name.toHubRoleName()}} or name: {${role.name}}"), null).items
            val roleDto = role.toDto()
            if (!hubRoles.isEmpty()) {
                val hubRoleId = hubRoles[0].id!!
                roleClient.updateRole(hubRoleId, roleDto)
                role.hubUuid = hubRoleId
                return SuccessExportResult(hubRoleId, "Role ${role.name} linked with Hub")
            }

            val hubRole = roleClient.createRole(roleDto, null)
            role.hubUuid = hubRole.id
            return SuccessExportResult(hubRole.id!!, "Role ${role.name} exported into Hub")
        } catch (e: Exception) {
            return FailureExportResult("The following role cannot be exported to hub: ${role.name}", e)
        }
    }

    private fun XdRole.toDto(): RoleJSON {
        val roleDto = RoleJSON()
        roleDto.name = this.name
        roleDto.description = this.description
        roleDto.permissions = this.permissions.map {
            val json = PermissionJSON()
            // Permissions are referenced by their Hub UUID alone, so each must already be linked
            // to Hub.
            json.id = it.hubUuidNotNull
            json
        }
        return roleDto
    }

    /**
     * Maps the four default roles to their Hub display names, and any other name passes through
     * unchanged.
     */
    private fun String.toHubRoleName(): String {
        when (this) {
            DefaultRole.SYSTEM_ADMIN.name -> return "System Admin"
            DefaultRole.PROJECT_ADMIN.name -> return "Project Admin"
            DefaultRole.DEVELOPER.name -> return "Developer"
            DefaultRole.OBSERVER.name -> return "Observer"
        }
        return this
    }

    override fun update(role: XdRole) {
        roleClient.updateRole(role.hubUuidNotNull, role.toDto())
    }

    override fun remove(role: XdRole) {
        roleClient.deleteRole(role.hubUuidNotNull, null)
    }
}
