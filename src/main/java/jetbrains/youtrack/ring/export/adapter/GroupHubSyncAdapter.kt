/*
 * Mirrors YouTrack user groups into Hub groups and keeps the Hub id in each group's hubUuid. For
 * add, the all-users group is linked to Hub's root group, and any other group is created in Hub
 * from the dtoBuilder DTO. When creation fails with HTTP 409, Hub is searched by name and the
 * first match is linked instead. Linking copies the group's project roles onto the Hub group,
 * stores its id, and overwrites its name and description. update and remove use the stored Hub id,
 * so the group must already have been exported or linked.
 */
package jetbrains.youtrack.ring.export.adapter

import javax.ws.rs.WebApplicationException

import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.client.accounts.UserGroupClient
import jetbrains.jetpass.pojo.api.authority.UserGroupImpl
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.export.dto.HubDtoBuilder
import jetbrains.youtrack.ring.export.roleJsonBuilder
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import kotlinx.dnq.query.toList

/**
 * dtoBuilder builds the Hub DTO for both group creation and updates.
 */
class GroupHubSyncAdapter(val dtoBuilder: HubDtoBuilder<XdUserGroup, UserGroupJSON>) : XdEntityHubSyncAdapter<XdUserGroup>() {
    private val groupClient: UserGroupClient get() = hubClient.accountsClient.userGroupClient

    override fun add(group: XdUserGroup): HubExportResult {
        return try {
            // The all-users group never creates a new Hub group. It is always mapped onto Hub's
            // existing root group.
            if (group.allUsersGroup) {
                val ringGroup = ringApi.userGroupDAO.rootUserGroup
                linkExistingGroup(group, ringGroup)
            } else {
                val createdUserGroup = groupClient.createUserGroup(dtoBuilder.build(group), null)
                // If Hub returns no id, the !! throws, and the generic catch below turns that into
                // a failure result.
                val hubUuid = createdUserGroup.id!!
                group.hubUuid = hubUuid
                SuccessExportResult(hubUuid, "User group ${group.name} exported into Hub")
            }
        } catch (e: WebApplicationException) {
            val response = e.response
            // Conflict: a Hub group with this name already exists, link to it instead
            if (response.status == 409) {
                val predicate = UserGroupClient.filter()
                predicate.query("name: {${group.name}}")
                val groupList = groupClient.getUserGroupPage(predicate, null).items
                // If the name search finds nothing, control falls through to the failure result.
                // If several groups match, the first one is linked.
                if (groupList.isNotEmpty()) {
                    return linkExistingGroup(group, groupList.first())
                }
            }
            FailureExportResult("Following user group cannot be exported to Hub: ${group.name}", e)
        } catch (e: Exception) {
            FailureExportResult("Following user group cannot be exported to Hub: ${group.name}", e)
        }
    }

    private fun linkExistingGroup(group: XdUserGroup, ringGroup: UserGroup): HubExportResult {
        val hubId = ringGroup.id
        // Roles are added before hubUuid is stored. If any addRole call throws, the group is left
        // unlinked.
        for (it in roleJsonBuilder.toHubProjectRoles(group.groupRoles.toList())) {
            ringApi.userGroupDAO.addRole(hubId, it)
        }
        group.hubUuid = hubId

        val groupJSON = UserGroupImpl().apply {
            name = group.name
            description = group.description
        }
        // Hub's name and description are replaced by YouTrack's. For the all-users case, this also
        // renames Hub's root group.
        ringApi.userGroupDAO.update(hubId, groupJSON)

        return SuccessExportResult(hubId, "User group ${group.name} linked to Hub user group ${ringGroup.name}")
    }

    override fun update(group: XdUserGroup) {
        ringApi.userGroupDAO.update(group.hubUuidNotNull, dtoBuilder.build(group))
    }

    override fun remove(group: XdUserGroup) {
        ringApi.userGroupDAO.delete(group.hubUuidNotNull)
    }
}
