/*
 * Pushes local user-group creations, edits and deletions to Hub through a group adapter from
 * hubAdapterFactory, and skips any group for which isTeam() is true. Add and remove build the
 * adapter with a fresh ExportGroupHubDtoBuilder. Update builds it with an UpdateGroupHubDtoBuilder
 * holding the old state. areChangesInterestingForHub reports whether any of five tracked
 * properties changed.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.ring.isTeam
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.export.dto.ExportGroupHubDtoBuilder
import jetbrains.youtrack.ring.export.dto.UpdateGroupHubDtoBuilder
import kotlinx.dnq.util.hasChanges

class UserGroupEntityListener : HubReplicatingXdEntityAdapter<XdUserGroup>() {

    override fun removed(removed: XdUserGroup) {
        if (!removed.isTeam()) {
            hubAdapterFactory.getGroupAdapter(ExportGroupHubDtoBuilder()).remove(removed)
        }
    }

    override fun updated(old: XdUserGroup, current: XdUserGroup) {
        if (!current.isTeam()) {
            // Unlike the other two callbacks, the builder here is seeded with the old state, while
            // the adapter receives the current one.
            val builder = UpdateGroupHubDtoBuilder(old)
            hubAdapterFactory.getGroupAdapter(builder).update(current)
        }
    }

    override fun added(added: XdUserGroup) {
        if (!added.isTeam()) {
            hubAdapterFactory.getGroupAdapter(ExportGroupHubDtoBuilder()).export(added)
        }
    }

    override fun areChangesInterestingForHub(old: XdUserGroup, current: XdUserGroup): Boolean {
        // Returns true as soon as one of these five properties differs; an edit that touches only
        // other properties yields false.
        return old.hasChanges(XdUserGroup::name) ||
                old.hasChanges(XdUserGroup::description) ||
                old.hasChanges(XdUserGroup::addNewUser) ||
                old.hasChanges(XdUserGroup::groupRoles) ||
                old.hasChanges(XdUserGroup::icon)
    }
}
