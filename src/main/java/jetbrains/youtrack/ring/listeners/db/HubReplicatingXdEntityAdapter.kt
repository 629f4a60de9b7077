package jetbrains.youtrack.ring.listeners.db

import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.ring.HubReplicatingMarker
import kotlinx.dnq.XdEntity
import kotlinx.dnq.listener.XdEntityListener

/**
 * Replicates local changes into Hub. Nothing is replicated while the integration is off or Hub
 * notifications are suspended for this thread (changes that come from Hub); an update goes on only
 * when the subclass finds it interesting for Hub.
 */
abstract class HubReplicatingXdEntityAdapter<T : XdEntity> : XdEntityListener<T> {
    abstract fun added(added: T)

    abstract fun updated(old: T, current: T)

    abstract fun removed(removed: T)

    open fun areChangesInterestingForHub(old: T, current: T) = true

    private val replicating: Boolean
        get() = !HubReplicatingMarker.areRingNotificationsForThreadSuspended() && ringConfig.isEnabled

    override fun addedSync(added: T) {
        if (replicating) added(added)
    }

    override fun updatedSync(old: T, current: T) {
        if (replicating && areChangesInterestingForHub(old, current)) updated(old, current)
    }

    override fun removedSync(removed: T) {
        if (replicating) removed(removed)
    }
}
