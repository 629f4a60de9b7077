/*
 * Pushes YouTrack default roles into the default-role list of the Hub service whose id is in
 * ringSettings. bulkExport reads the keys of the roles Hub already has and adds only the missing
 * ones. update finds the Hub role by key and sends a service update that carries the rebuilt role
 * together with that Hub id. Single-item add, export and remove always throw
 * UnsupportedOperationException. toDto is the shared mapping for both paths.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.jetpass.client.accounts.ServiceClient.DefaultRoleClient
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.persistence.ringSettings
import mu.KLogging

class DefaultRoleHubSyncAdapter : HubSyncAdapter<DefaultRole>() {
    companion object : KLogging()

    override fun remove(role: DefaultRole) {
        throw UnsupportedOperationException("Default role cannot be removed")
    }

    override fun export(youtrackEntity: DefaultRole): HubExportResult = throw UnsupportedOperationException("Dynamic default role export is not supported")

    override fun bulkExport(items: Iterable<DefaultRole>) {

        // Keys come from a single page request with no filter, and they are compared against each
        // role's hubRoleKey below.
        val defaultRoles = client.getDefaultRolePage(null, null)
            .items
            .map { it.key }

        // Roles whose key is already in Hub are skipped, so running this again adds nothing twice.
        // Each add is wrapped separately, so a RuntimeException for one role does not stop the
        // rest.
        items.filterNot { it.hubRoleKey in defaultRoles }
            .forEach {
                try {
                    client.addDefaultRole(toDto(it), null)
                } catch (e: RuntimeException) {
                    FailureExportResult("Failed to export default role into Hub", e)
                }
            }
    }

    override fun add(item: DefaultRole): HubExportResult = throw UnsupportedOperationException("Dynamic default role export is not supported")

    override fun update(role: DefaultRole) {
        val predicate = DefaultRoleClient.filter()

        // Looks up the Hub role by its key, because the YouTrack role holds no Hub id of its own.
        predicate.query("key: ${role.hubRoleKey}")

        val defaultRoles = client.getDefaultRolePage(predicate, null).defaultroles

        // No matching role means the change is only logged, and nothing is thrown to the caller.
        if (defaultRoles.isEmpty()) {
            logger.warn("Default role ${role.name} update has not been replicated to Hub - no matching role found")
        } else {
            val serviceClient = hubClient.accountsClient.serviceClient

            val service = ServiceJSON()

            val updatedRole = toDto(role)

            service.id = ringSettings.serviceId
            // toDto sets no id, so the id of the first matching Hub role is copied onto the DTO
            // here.
            updatedRole.id = defaultRoles.first().id
            service.defaultRoles = setOf(updatedRole)

            try {
                serviceClient.updateService(ringSettings.serviceId!!, service)

            } catch (e: RuntimeException) {
                logger.warn("Default role ${role.name} update has not been replicated to Hub", e)
            }
        }


    }

    /**
     * Permissions are sent only as PermissionJSON objects that carry each permission's hubUuid as
     * their id.
     */
    private fun toDto(role: DefaultRole): RoleJSON {
        val roleDto = RoleJSON()

        roleDto.name = role.name
        roleDto.description = role.description
        roleDto.key = role.hubRoleKey
        roleDto.permissions = role.permissions.map {
            PermissionJSON().apply {
                id = it.hubUuid
            }
        }

        return roleDto
    }

    /**
     * The client is rebuilt on every access and needs a non-null serviceId; otherwise the !!
     * throws.
     */
    private val client
        get() = hubClient.accountsClient.serviceClient.getDefaultrolesClient(ringSettings.serviceId!!)
}
