/*
 * Queues a refactoring runnable on the user-action job processor, where it runs inside a
 * transient-store transaction under a Ring audit-log activity. An exception is logged as a warning
 * naming the refactoring and is not rethrown.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.charisma.persistence.customfields.userActionJobProcessor
import jetbrains.exodus.core.execution.Job
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.ringAuditLog

fun startJob(receiver: XdRefactoring, job: Runnable) {
    userActionJobProcessor.queue(object : Job() {
        override fun execute() {
            try {
                DnqUtils.getTransientStore().transactional {
                    ringAuditLog.withActivity("Ring refactorings") { job.run() }
                }
            } catch (ex: Exception) {
                RefactoringSyncLoginsWithHub.logger.warn("Failed during refactoring: ${receiver.name}", ex)
            }
        }
    })
}
