/*
 * Stores the Ring integration settings as one entity in the legacy store and keeps it in step with
 * configuration parameters. `getOrCreate` returns the first stored record, or creates one with a
 * fresh export log as its profile. `updateFromConfigurationProperties` copies each parameter that
 * is present onto the matching property. Default id and secret values fill only empty fields, and
 * the explicit id and secret parameters are read afterwards, so they win.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

class XdRingSettings(entity: Entity) : XdEntity(entity) {
    var enabled: Boolean by xdBooleanProp()
    var url: String? by xdStringProp()
    var serviceId: String? by xdStringProp()
    var secret: String? by xdStringProp()
    var konnectorKey: String? by xdStringProp()
    var konnectorServiceId: String? by xdStringProp()
    var konnectorSecret: String? by xdStringProp()

    /**
     * A required link, which is why `getOrCreate` sets it when it creates the entity.
     */
    var profile: XdExportLog by xdLink1(XdExportLog)

    fun updateFromConfigurationProperties() {
        var property = ConfigurationParameter.getParameter(RING_ENABLED)
        if (property != null) {
            // Kotlin's `toBoolean` gives true only for "true" in any letter case, so any other
            // text, such as "yes", disables Ring.
            val updatedEnabled = property.toBoolean()
            if (this.enabled != updatedEnabled) {
                this.enabled = updatedEnabled
            }
        }

        property = ConfigurationParameter.getParameter("jetbrains.youtrack.ring.url")
        if (property != null) {
            // Only one trailing slash is removed: " host/hub/ " becomes "host/hub", but
            // "host/hub//" keeps one slash.
            val updatedURL = property.trim().replaceFirst(Regex("/$"), "")
            if (this.url != updatedURL) {
                this.url = updatedURL
            }
        }

        // The default is used only while `serviceId` is null, so it never replaces a stored value.
        property = ConfigurationParameter.getParameter(RING_DEFAULT_SERVICE_ID)
        if (property != null) {
            if (this.serviceId == null) {
                this.serviceId = property
            }
        }

        property = ConfigurationParameter.getParameter(RING_DEFAULT_SERVICE_SECRET)
        if (property != null) {
            if (this.secret == null) {
                this.secret = property
            }
        }

        // Because this block comes after the default, an explicit id replaces whatever the default
        // block set.
        property = ConfigurationParameter.getParameter(RING_SERVICE_ID)
        if (property != null) {
            if (this.serviceId != property) {
                this.serviceId = property
            }
        }

        property = ConfigurationParameter.getParameter(RING_SERVICE_SECRET)
        if (property != null) {
            if (this.secret != property) {
                this.secret = property
            }
        }
    }

    companion object : XdNaturalEntityType<XdRingSettings>("RingSettings", LegacyStoreContainer) {
        val DEFAULT_BATCH_SIZE = 250

        val RING_EXPORT_BATCH_SIZE = "jetbrains.youtrack.ring.exportBatchSize"

        val RING_ENABLED = "jetbrains.youtrack.ring.enabled"
        val RING_SERVICE_ID = "jetbrains.youtrack.ring.service.id"
        val RING_DEFAULT_SERVICE_ID = "jetbrains.youtrack.ring.service.id.default"
        val RING_SERVICE_SECRET = "jetbrains.youtrack.ring.service.secret"
        val RING_DEFAULT_SERVICE_SECRET = "jetbrains.youtrack.ring.service.secret.default"

        val BUNDLE_CONFIGURATOR_URI = "jetbrains.youtrack.ring.configurator.uri"

        @JvmStatic
        fun getOrCreate(): XdRingSettings {
            // Takes the first stored record, whichever that is, and creates a new one only when
            // none exists.
            return all().firstOrNull() ?: new {
                this.profile = XdExportLog.new()
            }
        }
    }
}
