// Stand-in for the host's background processor of user-started jobs (one at a time, in order).
package jetbrains.charisma.persistence.customfields

import java.util.concurrent.Executors
import jetbrains.exodus.core.execution.Job
import mu.KLogging

object userActionJobProcessor : KLogging() {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "user-action-jobs").apply { isDaemon = true } }

    fun queue(job: Job) {
        executor.execute {
            try {
                job.run()
            } catch (e: Throwable) {
                logger.error("Job failed", e)
            }
        }
    }
}
