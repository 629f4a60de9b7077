/*
 * Keeps local users in step with Hub user events, and uses a locale-aware sync when an update
 * changes a nested locale field.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.event.AggregationChange
import jetbrains.jetpass.api.event.Event
import jetbrains.youtrack.ring.sync.RingUser

import mu.KLogging

class UserHubEventListener : FilteringHubEventListener<User>(false) {
    companion object : KLogging()

    override fun handleAdded(event: Event) {
        try {
            RingUser(event.targetId).resolveAndSync()
        } catch (e: DataIntegrityViolationException) {
            logger.debug("UniqueIndexViolation on user creation event handling, dropping event")
        }
    }

    override fun handleUpdated(event: Event) {
        val ringUser = RingUser(event.targetId)

        if (event.hasLocaleChanges()) ringUser.resolveAndSyncWithLocale() else ringUser.resolveAndSync()
    }

    /**
     * Only locale fields inside aggregation changes count; a top-level change named "locale" does
     * not trigger the locale sync.
     */
    private fun Event.hasLocaleChanges(): Boolean =
            changes.any { it is AggregationChange && it.childChanges.any { childChange -> childChange.fieldName == "locale" } }
}
