/*
 * Mirrors Hub role events into local XdRole entities. An added event fetches the role's id, name
 * and description from Hub and creates a matching XdRole. An updated event refetches the role with
 * its permission ids and syncs name, description and permissions onto the XdRole whose hubUuid
 * equals the event target. A removed event deletes that XdRole. If Hub returns no role, nothing
 * changes.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.toList

/**
 * Updates YouTrack DB in accordance with event received from Hub Ring
 */
class RoleHubEventListener : FilteringHubEventListener<Role>(false) {

    override fun handleAdded(event: Event) {
        hubClient.accountsClient.roleClient.getRole(event.targetId, Partial.role(
                Partial.Role.ID,
                Partial.Role.NAME,
                Partial.Role.DESCRIPTION
        ))?.let { hubRole ->
            XdRole.new {
                // A Hub role without a name throws here, so no XdRole is created without a name.
                name = hubRole.name ?: throw NullPointerException()
                description = hubRole.description
                hubUuid = hubRole.id
            }
        }
    }

    /**
     * An update for a role with no local XdRole is ignored; no role is created here.
     */
    override fun handleUpdated(event: Event) {
        hubClient.accountsClient.roleClient.getRole(event.targetId, Partial.role(
                Partial.Role.ID,
                Partial.Role.NAME,
                Partial.Role.DESCRIPTION,
                Partial.Role.PERMISSIONS(Partial.Permission.ID)
        ))?.let { hubRole ->
            XdRole.all().toList().find { it.hubUuid == event.targetId }
                    ?.let { existentRole ->
                        existentRole.name = hubRole.name ?: throw NullPointerException()
                        existentRole.description = hubRole.description

                        // A missing permissions list counts as empty, which removes every
                        // Permission from the role.
                        val hubPermissions = hubRole.permissions?.map { it.id } ?: emptyList()
                        Permission.values().filter { hubPermissions.contains(it.hubUuid) }
                                .forEach { existentRole.addPermission(it) }
                        // Together with the add step, this leaves the role holding exactly the
                        // local Permission values whose hubUuid Hub lists; Hub ids with no
                        // matching Permission are ignored.
                        Permission.values().filter { !hubPermissions.contains(it.hubUuid) }
                                .forEach { existentRole.removePermission(it) }
                    }
        }
    }

    /**
     * Deletion needs no Hub call; if no XdRole carries the id, nothing happens.
     */
    override fun handleRemoved(event: Event) {
        XdRole.all().toList().find { it.hubUuid == event.targetId }
                ?.let { it.delete() }
    }

}
