/*
 * Stores a pending repair of one role's Hub mapping and carries it out on request. apply clears
 * the role's stored Hub id and re-exports the role through the role adapter, which takes no DTO
 * builder here.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink1

class XdRoleMappingQuickFix(entity: Entity): XdHubMappingQuickFix(entity) {
    /**
     * Deleting the role cascades to this record, so no repair outlives its role.
     */
    var role: XdRole by xdLink1(XdRole, onTargetDelete = OnDeletePolicy.CASCADE)

    companion object: XdNaturalEntityType<XdRoleMappingQuickFix>("RoleMappingQuickFix", LegacyStoreContainer) {
        fun new(role: XdRole): XdRoleMappingQuickFix {
            // Any older record for this role is removed, so a role never gets two records from
            // new.
            all().filter { it.role eq role }.toList().forEach { it.delete() }
            return new {
                this.role = role
            }
        }
    }

    override fun apply() : HubExportResult {
        role.hubUuid = null
        return hubAdapterFactory.getRoleAdapter()
                .export(role)
    }
}
