/*
 * Uses a single-thread executor whose worker is a daemon, so pending jobs do not keep the JVM
 * alive. submitJob marks the job Queued at once and publishes it as currentJob only while it runs.
 * A job's exception becomes a Failed status and a log entry, so the worker goes on to the next
 * job.
 */
package jetbrains.youtrack.ring.maintenance

import java.util.concurrent.Executors
import mu.KLogging
import org.springframework.stereotype.Component

/**
 * Runs submitted jobs one at a time, in submission order, on its own daemon thread.
 */
@Component("hubIntegrationJobRunner")
class HubIntegrationJobRunner {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "Hub integration job runner").apply { isDaemon = true } }

    @Volatile
    var currentJob: HubIntegrationUserActionJob? = null
        private set

    fun submitJob(job: HubIntegrationUserActionJob) {
        job.status = "Queued"
        executor.execute {
            // Set on the worker thread just before running; between jobs, and after a failure, the
            // finally leaves it null.
            currentJob = job
            try {
                job.run()
            } catch (e: Exception) {
                job.status = "Failed: ${e.message}"
                logger.error("${job.name} has failed", e)
            } finally {
                currentJob = null
            }
        }
    }

    companion object : KLogging()
}
