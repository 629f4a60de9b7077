package jetbrains.youtrack.ring.listeners.db

import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.ring.export.dto.UpdateUserHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.util.hasChanges

/**
 * A profile locale change is sent to Hub as an update of the profile's user, which carries the
 * locale.
 */
class UserProfileEntityListener : HubReplicatingXdEntityAdapter<XdUserProfile>() {
    override fun added(added: XdUserProfile) {}

    override fun removed(removed: XdUserProfile) {}

    override fun areChangesInterestingForHub(old: XdUserProfile, current: XdUserProfile) = old hasChanges XdUserProfile::locale

    override fun updated(old: XdUserProfile, current: XdUserProfile) {
        val user = XdUser.all().filter { it.profile eq current }.firstOrNull() ?: return
        hubAdapterFactory.getUserAdapter(UpdateUserHubDtoBuilder(user)).update(user)
    }
}
