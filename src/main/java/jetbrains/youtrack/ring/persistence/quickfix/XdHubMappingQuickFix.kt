package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

/**
 * A stored repair for a broken mapping between a YouTrack entity and Hub.
 */
abstract class XdHubMappingQuickFix(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdHubMappingQuickFix>("HubMappingQuickFix", LegacyStoreContainer)

    abstract fun apply(): HubExportResult
}
