/*
 * Exposes Hub integration health to RingTelemetry callers. It reads four Hub event counters
 * (received, failed, ignored, processed), the pending-event count of the remote sync service, and
 * several status texts. Each getter reads the live value when it is called, so nothing here is
 * cached, reset or kept consistent across calls. The status and implementation-name getters all
 * pass false to their message or name call.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.youtrack.api.ring.RingTelemetry
import jetbrains.youtrack.ring.client.hubApiStatus
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.events.failedHubEventsCounter
import jetbrains.youtrack.ring.events.hubRemoteApiSyncService
import jetbrains.youtrack.ring.events.ignoredHubEventsCounter
import jetbrains.youtrack.ring.events.processedHubEventsCounter
import jetbrains.youtrack.ring.events.receivedHubEventsCounter
import jetbrains.charisma.persistent.security
import org.springframework.stereotype.Component

@Component("ringTelemetry")
class RingTelemetryImpl : RingTelemetry {
    override fun getReceivedEventsCount() =
            receivedHubEventsCounter.get()

    override fun getFailedEventsCount() =
            failedHubEventsCounter.get()

    override fun getIgnoredEventsCount() =
            ignoredHubEventsCounter.get()

    override fun getProcessedEventsCount() =
            processedHubEventsCounter.get()

    override fun getPendingRingEventsCount() = hubRemoteApiSyncService.pendingEventsCount

    override fun getEventSyncStatus() = hubApiStatus.get().getMessage(false)

    override fun getCurrentPermissionCacheImplementation(): String = security.getImplementationName(false)

    override fun getHubIntegrationStatus() = hubClientFactory.lastConnectionTestResult.getMessage(false)
}
