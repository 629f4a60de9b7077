/*
 * Mirrors changes to local XdUser entities into Hub through the Hub REST clients. A newly added
 * user is exported unless it is a system or service account. An update first pushes profile fields
 * through an adapter built from the old snapshot. It then overwrites matching Hub login details
 * when the password changed, and detaches the user from Hub groups or teams whose local links were
 * removed. The overridden removal hook has an empty body.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.jetpass.auth.module.core.rest.client.json.LoginuserdetailsJSON
import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.jetpass.client.accounts.UserDetailClient
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.isTeam
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.export.userDetailJsonBuilder
import jetbrains.youtrack.ring.export.dto.ExportUserHubDtoBuilder
import jetbrains.youtrack.ring.export.dto.UpdateUserHubDtoBuilder
import jetbrains.youtrack.ring.persistence.ringSettings
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.getRemovedLinks
import kotlinx.dnq.util.hasChanges
import mu.KLogging

class UserEntityListener : HubReplicatingXdEntityAdapter<XdUser>() {

    companion object : KLogging()

    override fun removed(removed: XdUser) {
    }

    override fun updated(old: XdUser, current: XdUser) {
        // Profile fields go first, through a DTO builder that receives the old snapshot, before
        // the password and group follow-ups.
        hubAdapterFactory.getUserAdapter(UpdateUserHubDtoBuilder(old)).update(current)

        if (old.hasChanges(XdUser::password)) {
            updatePassword(current)
        }

        if (old.hasChanges(XdUser::groups)) {
            // Only links dropped in this change are handled here, so newly added groups trigger no
            // Hub call.
            val removedGroups = old.getRemovedLinks(XdUser::groups)
            removeFromGroups(current, removedGroups.toList())
        }
    }

    private fun updatePassword(user: XdUser) {
        // Local login details are built once and written over every Hub detail that passes the
        // filter below.
        val localDetails = userDetailJsonBuilder.getLoginUserDetailsJSON(user)

        // The Hub detail page is requested with null paging arguments. Only login-type details
        // accepted by credentialsMatch are overwritten.
        getUserClient()
                .getUserdetailsClient(user.hubUuidNotNull)
                .getUserDetailPage(null, null)
                .items
                .filter { it is LoginuserdetailsJSON && credentialsMatch(it, user) }
                .forEach { getUserDetailsClient().updateUserDetail(it.id!!, localDetails) }
    }

    private fun removeFromGroups(user: XdUser, groups: Iterable<XdUserGroup>) {
        groups.forEach { group ->
            val hubId = group.hubUuid ?: run {
                logger.warn("User group ${group.name} has no valid Hub id. Group removal event will be ignored")
                return@forEach
            }

            // Teams and ordinary groups are reached through different Hub clients, though both
            // calls pass the same user id.
            if (group.isTeam()) {
                hubClient.accountsClient.projectTeamClient.getUsersClient(hubId).removeUser(user.hubUuidNotNull)
            } else {
                hubClient.accountsClient.userGroupClient.getUsersClient(hubId).removeUser(user.hubUuidNotNull)
            }
        }
    }

    // A Hub detail belongs to the local user if it came from this service or carries the same e-mail
    private fun credentialsMatch(hubDetails: LoginuserdetailsJSON, localUser: XdUser): Boolean {
        val originService = hubDetails.originService
        val email = hubDetails.email
        // && binds tighter than ||, so a matching origin service or a matching e-mail alone is
        // enough.
        return originService != null && ringSettings.serviceId == originService.id ||
                email != null && email.email == localUser.email
    }

    override fun added(added: XdUser) {
        if (added.looksLikeHuman()) {
            hubAdapterFactory.getUserAdapter(ExportUserHubDtoBuilder()).export(added)
        }
    }

    /**
     * This is true only when one of the eight listed fields changed and the current user is human.
     * For example, an e-mail change on a service account yields false.
     */
    override fun areChangesInterestingForHub(old: XdUser, current: XdUser): Boolean =
            (old.hasChanges(XdUser::banned) || old.hasChanges(XdUser::login) || old.hasChanges(XdUser::password) ||
                    old.hasChanges(XdUser::fullName) || old.hasChanges(XdUser::jabberAccountName) ||
                    old.hasChanges(XdUser::email) || old.hasChanges(XdUser::userRoles) ||
                    old.hasChanges(XdUser::groups)) && current.looksLikeHuman()

    private fun getUserClient(): UserClient = hubClient.accountsClient.userClient
    private fun getUserDetailsClient(): UserDetailClient = hubClient.accountsClient.userDetailClient
    private fun XdUser.looksLikeHuman() = !isSystem && !isService
}
