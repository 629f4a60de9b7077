/*
 * Stores a Hub resource id that has no local counterpart and, when applied, asks Hub to delete
 * that resource. Records are keyed by resourceId through the companion's new, and apply always
 * returns a result object instead of throwing.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdUnknownResourceQuickFix(entity: Entity): XdHubMappingQuickFix(entity) {
    /**
     * Required id that is passed to Hub's deleteResource and reused as the success result's id.
     */
    var resourceId: String by xdRequiredStringProp()
    /**
     * Optional key, used only in the success message; when it is null, the message reads "null"
     * through string interpolation.
     */
    var resourceKey: String? by xdStringProp()

    companion object: XdNaturalEntityType<XdUnknownResourceQuickFix>("UnknownResourceQuickFix", LegacyStoreContainer) {
        fun new(resourceId: String, resourceKey: String?): XdUnknownResourceQuickFix {
            // Matching is by resourceId alone, so a second call with the same id and a different
            // key replaces the first record.
            all().filter { it.resourceId eq resourceId }.toList().forEach { it.delete() }
            return new {
                this.resourceId = resourceId
                this.resourceKey = resourceKey
            }
        }
    }

    override fun apply(): HubExportResult {
        return try {
            hubClient.accountsClient.resourceClient.deleteResource(resourceId)
            SuccessExportResult(resourceId, "Unknown Hub resource $resourceKey has been removed")
        } catch (ex: Exception) {
            // Any Exception from the Hub call, such as a network or permission error, becomes a
            // failure result that keeps the cause.
            FailureExportResult("Failed to apply Hub resource quickfix", ex)
        }
    }

}
