/*
 * Runs a Quartz job every 15 seconds that drains a queue of Hub event handlers. Other code
 * enqueues closures through addEvent. Each run first tests the Hub connection and, if Hub security
 * init is incomplete, initializes the integration. It then runs the event sync checker, invokes
 * every queued handler and recomputes the permission cache. The volatile running flag, read by
 * shouldExecute, skips a run while the previous one is still active. Read-only or closed
 * persistent environments also skip the run.
 */
package jetbrains.youtrack.ring.events

import java.util.concurrent.ConcurrentLinkedQueue
import jetbrains.charisma.main.CharismaPrincipalManagerImpl
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.scheduling.LocalScheduling
import jetbrains.youtrack.config.persistentDataEnvironment
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.impl.hubSecurity
import mu.KLogging
import org.quartz.SimpleScheduleBuilder
import org.quartz.Trigger
import org.slf4j.MDC
import org.springframework.stereotype.Component

@Component
@LocalScoped
class HubRemoteApiSyncService : LocalScheduling() {

    /**
     * A concurrent queue, so addEvent can run on any thread while the job drains it.
     */
    private val eventQueue = ConcurrentLinkedQueue<() -> Unit>()

    @Volatile private var running = false

    val pendingEventsCount: Int
        get() = eventQueue.size

    /**
     * Fires every 15 seconds with no end; shouldExecute decides whether a given firing does work.
     */
    override fun createTrigger(): Trigger =
            quartzFactory.newTrigger(this, SimpleScheduleBuilder.repeatSecondlyForever(15))

    override fun shouldExecute(): Boolean {
        if (persistentDataEnvironment.environmentConfig.envIsReadonly) {
            logger.info("YouTrack is in read-only state, skipping Hub event sync")
            return false
        }

        if (!persistentDataEnvironment.isOpen) {
            logger.warn("Persistent environment has been closed, skipping Hub event sync")
            return false
        }

        return !running
    }

    override fun execute() {
        running = true
        // Tags log lines written during the run with this name; the finally block removes it
        // again.
        MDC.put(CharismaPrincipalManagerImpl.USERNAME_KEY, "Hub Event Sync User")
        try {
            val connectionTestResult = hubClientFactory.testConnection()
            if (connectionTestResult.isSuccessful) {
                if (!hubSecurity.isInitComplete) {
                    logger.debug("Hub connection has been restored, initializing integration...")
                    ringConfig.initHubIntegration()
                }
                syncEvents()
            } else
                logger.warn("Hub connection is broken: ${connectionTestResult.getMessage(false)}. Skipping Hub event sync.")
        } catch(ex: RuntimeException) {
            logger.error("Hub event sync job has failed", ex)
        } finally {
            // Reset in finally so one failed run cannot block every later run.
            running = false
            MDC.remove(CharismaPrincipalManagerImpl.USERNAME_KEY)
        }
    }

    private fun syncEvents() {
        ringApi.getEventSyncChecker().run()
        var eventHandler = eventQueue.poll()

        logger.trace("Processing a total of ${eventQueue.size} pending Hub events")
        // Polls until the queue is empty, so handlers added during the loop run in this same pass.
        // A failing handler is logged and skipped, and the rest still run.
        while (eventHandler != null) {
            try {
                eventHandler.invoke()
            } catch (e: Exception) {
                logger.warn("Failed to process Hub event", e)
            }
            eventHandler = eventQueue.poll()
        }
        // Runs after the loop even when no handlers were queued.
        hubSecurity.calculatePermissionCache()
    }

    fun addEvent(handler: () -> Unit) {
        eventQueue.add(handler)
    }

    companion object : KLogging()
}
