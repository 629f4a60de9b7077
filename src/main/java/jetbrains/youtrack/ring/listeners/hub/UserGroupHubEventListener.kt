/*
 * Reacts to Hub user-group events by resolving the local group, and after updates that touch the
 * "teams" or "groups" fields it refetches each member from Hub and resyncs them.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.event.Event
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.sync.RingGroup
import jetbrains.youtrack.ring.sync.RingUser

import kotlinx.dnq.query.toList

import mu.KLogging

class UserGroupHubEventListener : FilteringHubEventListener<UserGroup>(false) {
    companion object : KLogging()

    override fun handleAdded(event: Event) {
        RingGroup(event.targetId).resolve()
    }

    override fun handleUpdated(event: Event) {
        val group = RingGroup(event.targetId)
        val resolvedGroup = group.resolve()
        val changedGroups = event.changes.any { it.fieldName == "teams" || it.fieldName == "groups" }
        if (changedGroups && resolvedGroup != null) {
            // Members without a hubUuid are skipped, and members whose id Hub does not return are
            // only logged, so one stale member does not stop the others from syncing.
            resolvedGroup.users?.toList()?.forEach { aUser ->
                if (aUser.hubUuid != null) {
                    val hubUser: User? = ringApi.userDAO.get(aUser.hubUuid!!)
                    if (hubUser != null) {
                        RingUser(hubUser).resolveAndSync()
                    } else {
                        logger.warn("Ignoring [${resolvedGroup.name}] group member ${aUser.login}, his uuid makes no sense in Hub")
                    }
                }
            }

        }
    }
}
