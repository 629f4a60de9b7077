/*
 * Maps Permission objects onto Hub permissions by matching their keys. Single-item add and export
 * refuse. bulkExport fetches the Hub permissions of either service id and indexes their ids by
 * key. For each item it then reuses the matching id or creates the permission through the
 * service-scoped client, and stores the id as hubUuid. A permission counts as exported once
 * hubUuid is set. update sends only the name and description, and remove refuses.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.PermissionClient
import jetbrains.jetpass.client.accounts.ServiceClient
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.impl.hubServiceUuid
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.persistence.ringSettings

class PermissionsHubSyncAdapter : HubSyncAdapter<Permission>() {

    override fun add(item: Permission): HubExportResult {
        throw UnsupportedOperationException("Dynamic permission creation is not supported")
    }

    override fun export(youtrackEntity: Permission): HubExportResult {
        throw UnsupportedOperationException("Dynamic permission creation is not supported")
    }

    override fun isExported(permission: Permission): Boolean = permission.hubUuid != null

    override fun bulkExport(items: Iterable<Permission>) {
        // Keys may be null. When several Hub permissions share a key, the later one in the page
        // overwrites the earlier entry.
        val existingIdsByKey = HashMap<String?, String?>()
        // The query covers both service ids, so permissions registered under either one are
        // matched.
        val permissions = client.getPermissionPage(
            PermissionClient.filter().query("service: $hubServiceUuid or service: ${ringSettings.serviceId}"), null
        ).items

        for (permissionDTO in permissions) {
            existingIdsByKey[permissionDTO.key] = permissionDTO.id
        }

        for (permission in items) {
            try {
                // An existing id is reused. A new permission is created only when the key is
                // absent or maps to null, and only the ID field is requested back.
                val id = existingIdsByKey[permission.key]
                    ?: serviceScopedClient.addPermission(createDto(permission), Partial.permission(Partial.Permission.ID)).id
                permission.hubUuid = id
            } catch (e: Exception) {
                persistentLog.warn("The following permission cannot be exported to hub: ${permission.name()}", e)
            }
        }
    }

    override fun remove(permission: Permission) {
        throw UnsupportedOperationException("Hub permission removal from YT side is not supported")
    }

    override fun update(permission: Permission) {
        val permissionDto = PermissionJSON()
        permissionDto.name = permission.visibleName
        permissionDto.description = permission.humanizedDescription
        // The stored hubUuid selects the Hub permission. Key, operation, entity type and global
        // flag are not resent, so only the name and description change.
        ringApi.permissionDAO.update(permission.hubUuid, permissionDto)
    }

    private val serviceScopedClient: ServiceClient.PermissionClient
        get() = hubClient.accountsClient.serviceClient.getPermissionsClient(ringSettings.serviceId!!)

    private val client: PermissionClient get() = hubClient.accountsClient.permissionClient

    private fun createDto(permission: Permission): PermissionJSON {
        val permissionDto = PermissionJSON()
        permissionDto.name = permission.visibleName
        permissionDto.description = permission.humanizedDescription
        permissionDto.key = permission.key
        // The operation is sent as its toString form.
        permissionDto.operation = permission.operation.toString()
        permissionDto.entityType = permission.persistentClass
        permissionDto.global = permission.isGlobal
        return permissionDto
    }

}
