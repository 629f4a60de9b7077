/*
 * Re-enables Hub's core auth modules, rebuilds the system admin role in Hub and re-exports the
 * local root user, then asks the Ring API to sync. The steps run in a fixed order inside one call,
 * with Ring notifications suspended for the current thread. The role step may store a new Hub id
 * on the local admin role. That change is flushed before the root user is exported.
 */
package jetbrains.youtrack.ring.impl

import javax.ws.rs.NotFoundException

import jetbrains.jetpass.auth.module.core.rest.client.json.CoreauthmoduleJSON
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.dto.RestoreRootUserHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.charisma.persistent.security

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.toXd

import org.apache.commons.lang.RandomStringUtils
import org.springframework.stereotype.Service

@Service
class HubRootRestorer {

    fun postRestoredRootToHub() {
        // The earlier state is kept so that a caller that had already suspended notifications
        // still finds them suspended after the finally block.
        val oldRingSuspended = HubReplicatingMarker.areRingNotificationsForThreadSuspended()
        if (!oldRingSuspended) {
            HubReplicatingMarker.suspendRingNotificationsForThread()
        }
        try {
            restoreCoreAuthModule()
            restoreAdminRole()
            // Pending changes, such as an admin hubUuid set during role creation, are flushed
            // before the root user is exported.
            flush()
            restoreRootUser()
            ringApi.syncNow()
        } finally {
            if (!oldRingSuspended) {
                HubReplicatingMarker.resumeRingNotificationsForThread()
            }
        }
    }

    private fun restoreCoreAuthModule() {
        // Only the page fetched with null arguments is scanned; each core auth module in it is
        // enabled and written back, and other module types are left as they are.
        getAuthModuleClient().getAuthModulePage(null, null).items.forEach {
            if (it is CoreauthmoduleJSON) {
                it.disabled = false
                getAuthModuleClient().updateAuthModule(it.id!!, it)
            }
        }
    }

    private fun restoreAdminRole() {
        val admin = XdRole.all().filter { it.name eq DefaultRole.SYSTEM_ADMIN.name }.first()
        val roleDto = RoleJSON()
        roleDto.permissions = gatherAllPermissions()
        val adapter = hubAdapterFactory.getRoleAdapter()
        // The update branch runs only when the role is exported and Hub still has a role under its
        // uuid; that request carries permissions only, so the Hub name and description stay
        // unchanged.
        if (adapter.isExported(admin) && ringApi.roleDAO.get(admin.hubUuid) != null) {
            ringApi.roleDAO.update(admin.hubUuidNotNull, roleDto)
        } else {
            roleDto.name = admin.name
            roleDto.description = admin.description
            val createdAdmin = try {
                ringApi.roleDAO.create(roleDto)
            } catch (e: NotUniqueFieldException) {
                // the name is already taken in Hub: retry with a random suffix
                roleDto.name = "${roleDto.name} ${RandomStringUtils.randomAlphabetic(5)}"
                ringApi.roleDAO.create(roleDto)
            }
            // Storing the new Hub id links the local role, so a later run whose id Hub still finds
            // takes the update branch.
            admin.hubUuid = createdAdmin.id
        }
    }

    private fun gatherAllPermissions(): List<PermissionJSON> {
        val allPermissions = ArrayList<PermissionJSON>()
        // The non-null assertion throws if Hub has no service for hubServiceUuid.
        val hubService = ringApi.serviceDAO.get(hubServiceUuid)!!
        val hubPermissions = hubService.permissions.map { PermissionJSON(it) }
        // Each YouTrack permission is sent only by its Hub id.
        val youtrackPermissions = Permission.values().map {
            PermissionJSON().also { permission ->
                permission.id = it.hubUuid
            }
        }
        allPermissions.addAll(hubPermissions)
        allPermissions.addAll(youtrackPermissions)
        return allPermissions
    }

    private fun restoreRootUser() {
        val adapter = hubAdapterFactory.getUserAdapter(RestoreRootUserHubDtoBuilder())
        val root = security.root.toXd<XdUser>()
        // A NotFoundException from update is read as "user absent in Hub", so the root user is
        // added instead.
        try {
            adapter.update(root)
        } catch (e: NotFoundException) {
            adapter.add(root)
        }
    }

    private fun getAuthModuleClient() = hubClient.accountsClientWithLongTimeouts.authModuleClient
}
