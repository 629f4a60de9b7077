package jetbrains.youtrack.ring.impl

import java.util.concurrent.atomic.AtomicInteger
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.RingTelemetry
import jetbrains.youtrack.ring.client.hubApiStatus
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.events.hubRemoteApiSyncService
import jetbrains.charisma.persistent.security
import org.springframework.stereotype.Component

@Component("ringTelemetry")
class RingTelemetryImpl : RingTelemetry {
    /**
     * Each counter is looked up by bean name on every call and read as a snapshot. A missing bean,
     * or one that is not an AtomicInteger, fails here.
     */
    override fun getReceivedEventsCount() =
            (ServiceLocator.getBean("receivedHubEventsCounter") as AtomicInteger).get()

    override fun getFailedEventsCount() =
            (ServiceLocator.getBean("failedHubEventsCounter") as AtomicInteger).get()

    override fun getIgnoredEventsCount() =
            (ServiceLocator.getBean("ignoredHubEventsCounter") as AtomicInteger).get()

    override fun getProcessedEventsCount() =
            (ServiceLocator.getBean("processedHubEventsCounter") as AtomicInteger).get()

    override fun getPendingRingEventsCount() = hubRemoteApiSyncService.pendingEventsCount

    override fun getEventSyncStatus() = hubApiStatus.get().getMessage(false)

    override fun getCurrentPermissionCacheImplementation(): String = security.getImplementationName(false)

    override fun getHubIntegrationStatus() = hubClientFactory.lastConnectionTestResult.getMessage(false)
}
