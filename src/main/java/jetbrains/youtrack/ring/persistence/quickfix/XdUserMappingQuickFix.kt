/*
 * Holds a stored quick fix for one user's Hub mapping. Applying it clears the user's Hub uuid and
 * exports the user again through the Hub user adapter, returning that export's result. The
 * companion's new deletes any earlier fix for the same user before it creates the new one.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.export.dto.ExportUserHubDtoBuilder
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink1

class XdUserMappingQuickFix(entity: Entity) : XdHubMappingQuickFix(entity) {
    companion object : XdNaturalEntityType<XdUserMappingQuickFix>("UserMappingQuickFix", LegacyStoreContainer) {
        fun new(user: XdUser): XdUserMappingQuickFix {
            // Only one quick fix per user is kept
            all().filter { it.user eq user }.toList().forEach { it.delete() }
            return new { this.user = user }
        }
    }

    /**
     * When the linked user is deleted, this quick fix is deleted with it.
     */
    var user by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)

    override fun apply(): HubExportResult {
        // The uuid is cleared before the export, so the export starts from a user that has no Hub
        // mapping.
        user.hubUuid = null
        return hubAdapterFactory.getUserAdapter(ExportUserHubDtoBuilder()).export(user)
    }
}
