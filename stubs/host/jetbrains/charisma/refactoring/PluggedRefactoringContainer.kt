// Stand-in for the host's refactoring container: applies the pending refactorings that should apply.
package jetbrains.charisma.refactoring

import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.refactoring.XdRefactoring
import mu.KLogging

class PluggedRefactoringContainer(val refactorings: List<XdRefactoring>) {
    /** Each in its own transaction; a refactoring marks itself applied when it is done. */
    fun applyPending() {
        for (r in refactorings) {
            try {
                DnqUtils.getTransientStore().transactional {
                    val meta = xdApplicationMetaData
                    if (!r.isApplied && r.shouldApply(meta)) {
                        logger.info("Applying refactoring: ${r.name}")
                        r.apply(meta)
                    }
                }
            } catch (e: Exception) {
                logger.error("Refactoring failed: ${r.name}", e)
            }
        }
    }

    companion object : KLogging()
}
