/*
 * Stores a pending repair of one user group's Hub mapping and carries it out on request. apply
 * clears the group's stored Hub id, then exports the group again through the group adapter and
 * returns that export's result unchanged.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.ring.export.dto.ExportGroupHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink1

class XdGroupMappingQuickFix(entity: Entity): XdHubMappingQuickFix(entity) {
    /**
     * With CASCADE, deleting the linked group also deletes this repair record.
     */
    var group: XdUserGroup by xdLink1(XdUserGroup, onTargetDelete = OnDeletePolicy.CASCADE)

    companion object: XdNaturalEntityType<XdGroupMappingQuickFix>("GroupMappingQuickFix", LegacyStoreContainer) {
        fun new(group: XdUserGroup): XdGroupMappingQuickFix {
            // Earlier records for the same group are deleted first, so creating through new leaves
            // one record per group.
            all().filter { it.group eq group }.toList().forEach { it.delete() }
            return new {
                this.group = group
            }
        }
    }

    override fun apply() : HubExportResult {
        group.hubUuid = null
        return hubAdapterFactory.getGroupAdapter(ExportGroupHubDtoBuilder())
                .export(group)
    }
}
