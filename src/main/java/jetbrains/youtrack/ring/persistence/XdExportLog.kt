/*
 * A persisted log entity that also echoes each message to a KLogger. Every severity except debug
 * writes to the logger and then stores an XdExportMessage child with its severity and the current
 * time. Creating that child needs an open store transaction, which PersistentHubIntegrationLog
 * opens. Stored messages form this entity's messages collection.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.ring.persistence.quickfix.XdHubMappingQuickFix
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdChildren0_N
import mu.KLogger
import mu.KLogging
import org.joda.time.DateTime

class XdExportLog(entity: Entity) : XdEntity(entity) {
    val logger: KLogger = KLogging().logger

    val messages by xdChildren0_N(XdExportMessage::parent)


    /**
     * Goes to the logger only, so debug output is never stored.
     */
    fun debug(message: String) {
        logger.debug(message)
    }

    fun info(message: String) {
        logger.info(message)
        add(message, XdMessageSeverity.INFO)
    }

    fun warn(message: String) {
        logger.warn(message)
        add(message, XdMessageSeverity.WARNING)
    }

    fun warn(message: String, error: Throwable) {
        logger.warn(message, error)
        add(message, XdMessageSeverity.WARNING)
    }

    fun error(message: String) {
        logger.error(message)
        add(message, XdMessageSeverity.ERROR)
    }

    fun error(message: String, error: Throwable?, fix: XdHubMappingQuickFix? = null) {
        logger.error(message, error)
        // add returns the new message, so an optional quick fix can be set on that stored entry. A
        // null fix leaves the entry without one.
        add(message, XdMessageSeverity.ERROR).quickfix = fix
    }

    /**
     * Builds the message entity with its severity, text and the current time, then links it as a
     * child of this log.
     */
    private fun add(msg: String, severity: XdMessageSeverity): XdExportMessage {
        val message = XdExportMessage.new {
            this.severity = severity
            this.message = msg
            timestamp = DateTime.now()
        }

        messages.add(message)
        return message
    }

    /**
     * Binds the entity type name "ExportLog" to LegacyStoreContainer, so new instances are created
     * in that store.
     */
    companion object : XdNaturalEntityType<XdExportLog>("ExportLog", LegacyStoreContainer)
}
