package jetbrains.youtrack.ring.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.ring.persistence.quickfix.XdHubMappingQuickFix
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredDateTimeProp
import kotlinx.dnq.xdRequiredStringProp

/**
 * One message of the Hub export log, possibly with a quick fix for the problem it reports.
 */
class XdExportMessage(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdExportMessage>("ExportMessage", LegacyStoreContainer) {
        const val QUICKFIX_APPLIED = "(quickfix applied)"
    }

    var parent: XdExportLog by xdParent(XdExportLog::messages)
    var severity by xdLink1(XdMessageSeverity)
    var message by xdRequiredStringProp()
    var timestamp by xdRequiredDateTimeProp()
    var quickfix by xdLink0_1(XdHubMappingQuickFix)

    val isError: Boolean get() = severity == XdMessageSeverity.ERROR

    /**
     * Applies the quick fix once: on success the message is marked, and a marked message is not
     * fixed again.
     */
    fun applyQuickFix() {
        val fix = quickfix ?: return
        if (message.contains(QUICKFIX_APPLIED)) return
        if (!fix.apply().hasError()) {
            message = "$message $QUICKFIX_APPLIED"
        }
    }
}
