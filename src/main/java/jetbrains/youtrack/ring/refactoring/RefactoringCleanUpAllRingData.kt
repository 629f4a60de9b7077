/*
 * This migration removes every stored Hub mapping. It clears the Hub uuids on user groups, users,
 * projects, roles, permissions and the application metadata, and it deletes the Hub export log
 * messages. It runs only when the clearLinks configuration parameter is set, and it writes an
 * audit log entry before any change. Entity kinds are handled in batches of 100, with a progress
 * message for each kind.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence
import jetbrains.youtrack.ring.ringAuditLog
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.persistence.ringSettings
import mu.KLogging
import org.springframework.stereotype.Component

@Component
class RefactoringCleanUpAllRingData : XdRefactoring() {

    override fun shouldApply(meta: XdApplicationMetaData): Boolean {
        // Only whether the parameter is present matters; its value is never read.
        return ConfigurationParameter.getParameter("jetbrains.youtrack.ring.clearLinks") != null
    }

    override fun apply(meta: XdApplicationMetaData) {
        ringAuditLog.log("Executing clear links refactoring. All Hub mappings will be cleared.")

        processInBatches(XdUserGroup.all(), "Removed Hub uuids from %d user group(s)", 100) {
            it.hubUuid = null
        }

        processInBatches(XdUser.all(), "Removed Hub uuids from %d user(s)", 100) {
            it.hubUuid = null
        }

        // These messages are deleted rather than updated, so they go through
        // processInBatchesReducingSequence instead of processInBatches.
        processInBatchesReducingSequence(ringSettings.profile.messages, "Removed %d message(s) from Hub export log", 100) {
            it.delete()
        }

        processInBatches(XdProject.all(), "Removed Hub uuids from %d projects", 100) {
            it.hubUuid = null
        }

        processInBatches(XdRole.all(), "Removed Hub uuids from %d roles", 100) {
            it.hubUuid = null
        }

        // Permissions come from an enum rather than an entity query, so they are cleared in a
        // plain loop without batching.
        Permission.values().forEach {
            it.hubUuid = null
        }
        logger.info("${getName()}: Removed Hub uuids from ${Permission.values().size} permissions")

        // The application metadata is cleared last, after every entity kind above.
        xdApplicationMetaData.hubUuid = null
        logger.info("Removed Hub uuid from YouTrack metadata")
    }

    override fun getName(): String {
        return "Clean up all Hub mappings"
    }

    companion object : KLogging()
}
