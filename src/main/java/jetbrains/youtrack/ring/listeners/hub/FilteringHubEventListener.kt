/*
 * Base class for Hub event listeners that does not handle added, removed or updated events on the
 * calling thread. It counts each event and queues it on hubRemoteApiSyncService. When the queued
 * closure runs, wrapSuppressBusinessRules turns off the rule engine for the thread. wrap then
 * suspends Ring notifications, adds the system-apply marker and runs the handler as the hub event
 * sync user. Events authored by this service are skipped unless callOnOwnActions is true. Success
 * is flushed, and failures are counted and logged.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.exodus.ExodusException
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.dao.api.Listener
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.events.hubEventSyncUser
import jetbrains.youtrack.ring.events.receivedHubEventsCounter
import jetbrains.youtrack.ring.events.hubRemoteApiSyncService
import jetbrains.youtrack.ring.events.ignoredHubEventsCounter
import jetbrains.youtrack.ring.events.processedHubEventsCounter
import jetbrains.youtrack.ring.events.failedHubEventsCounter
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.charisma.persistent.systemApplyEventMarker
import jetbrains.charisma.main.principalManager
import jetbrains.youtrack.api.application.ruleEngine
import mu.KLogging

/**
 * With callOnOwnActions false, an event whose author equals ringSettings.serviceId is counted as
 * ignored and its handler never runs.
 */
abstract class FilteringHubEventListener<T : IdItem>(
        private val callOnOwnActions: Boolean
) : Listener<T> {

    open fun beforeStart() {}

    override fun added(event: Event) {
        receivedHubEventsCounter.incrementAndGet()
        // The received counter rises when the event is queued, so while events wait, received
        // exceeds processed plus ignored plus failed.
        hubRemoteApiSyncService.addEvent { wrapSuppressBusinessRules({ handleAdded(event) }, event) }
    }

    override fun removed(event: Event) {
        receivedHubEventsCounter.incrementAndGet()
        hubRemoteApiSyncService.addEvent { wrapSuppressBusinessRules({ handleRemoved(event) }, event) }
    }

    override fun updated(event: Event) {
        receivedHubEventsCounter.incrementAndGet()
        hubRemoteApiSyncService.addEvent { wrapSuppressBusinessRules({ handleUpdated(event) }, event) }
    }

    fun wrap(closure: () -> Unit, event: Event) {
        try {
            // Both thread-level markers set here are undone in the outer finally, even on the
            // early return or an exception.
            HubReplicatingMarker.suspendRingNotificationsForThread()
            systemApplyEventMarker.add()
            // handle the event as the hub event sync user
            val entity = hubEventSyncUser.entity
            val principalManager = principalManager
            try {
                principalManager.setTemporaryServerPrincipal(entity)
                // This check runs after the principal is set, so the early return still passes
                // through both finally blocks and restores principal and markers.
                if (ringSettings.serviceId == event.author && !callOnOwnActions) {
                    ignoredHubEventsCounter.incrementAndGet()
                    return
                }
                try {
                    logger.debug("Got ${event.targetType} ${event.type} event. Hub id: ${event.targetId}")
                    closure.invoke()
                    // flush runs only after the handler succeeds, and a failing flush falls into
                    // the same catches, so processed counts only committed events.
                    flush()
                    processedHubEventsCounter.incrementAndGet()
                } catch (e: ExodusException) {
                    // Only ExodusException triggers revert. Other exceptions are counted and
                    // logged without revert, and neither kind is rethrown to the queue.
                    revert()
                    failedHubEventsCounter.incrementAndGet()
                    logger.error("Got exception while processing Ring event", e)
                } catch (e: Exception) {
                    failedHubEventsCounter.incrementAndGet()
                    logger.error("Got exception while processing Ring event", e)
                }
            } finally {
                // The temporary principal is dropped before the outer markers are removed, which
                // reverses the order they were set in.
                principalManager.unsetTemporaryServerPrincipal()
            }
        } finally {
            HubReplicatingMarker.resumeRingNotificationsForThread()
            systemApplyEventMarker.remove()
        }
    }

    fun wrapSuppressBusinessRules(closure: () -> Unit, event: Event) {
        // The prior flag is recorded so a nested call leaves it unchanged: if the thread already
        // ignores rules, this call neither adds nor removes the flag.
        val rulesAlreadySuspended = ruleEngine.isIgnoreThread
        try {
            if (!rulesAlreadySuspended) {
                ruleEngine.addIgnoreThread()
            }
            wrap(closure, event)
        } finally {
            if (!rulesAlreadySuspended) {
                ruleEngine.removeIgnoreThread()
            }
        }
    }

    /**
     * Default handlers only log at trace level, so a subclass reacts only to the event kinds it
     * overrides.
     */
    protected open fun handleAdded(event: Event) {
        logger.trace("Ignoring Ring event about ${event.targetType} added")
    }

    protected open fun handleRemoved(event: Event) {
        logger.trace("Ignoring Ring event about ${event.targetType} removed")
    }

    protected open fun handleUpdated(event: Event) {
        logger.trace("Ignoring Ring event about ${event.targetType} updated")
    }

    companion object : KLogging()
}
