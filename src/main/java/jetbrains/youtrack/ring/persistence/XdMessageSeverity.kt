/*
 * Persistent enum of the three export message severities. XdExportMessage links each message to
 * one of them and checks for ERROR in isError.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType

class XdMessageSeverity(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdMessageSeverity>("MessageSeverity", LegacyStoreContainer) {
        val INFO by enumField {}
        val WARNING by enumField {}
        val ERROR by enumField {}
    }
}
