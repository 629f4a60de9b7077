/*
 * Publishes the stored Hub integration settings as a REST entity, with the stored record coming
 * from ringSettings. The URLs and service id are string fields, and the other values are read-only
 * and computed when read. Those computed values come from ring config, a configuration parameter,
 * the hub client factory's last connection test, the hub API status and the security
 * implementation. Reading requires ADMIN_READ_APP and updating requires ADMIN_UPDATE_APP.
 */
package jetbrains.youtrack.ring.rest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.ring.client.hubApiStatus
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.persistence.XdRingSettings
import jetbrains.youtrack.ring.persistence.ringSettings
import kotlinx.dnq.XdEntity

class HubIntegrationSettings : XdDatabaseEntity(), Secured {
    /**
     * Resolved on every access, so it always returns whatever ringSettings holds at that moment.
     */
    override val xdEntity: XdEntity
        get() = ringSettings

    val internalUrl by string()
    val url by string()
    val serviceId by string()

    /**
     * True only when the ring config reports no embedded Hub.
     */
    val hasExternalHub by readOnlyDelegate { !ringConfig.hasEmbeddedHub() }

    val ringConfiguratorUri by readOnlyDelegate {
        ConfigurationParameter.getParameter(XdRingSettings.BUNDLE_CONFIGURATOR_URI)
    }

    /**
     * Reports the most recent stored connection test result; reading it does not run a new test.
     */
    val integrationStatus by readOnlyDelegate {
        hubClientFactory.lastConnectionTestResult.getMessage(true)
    }

    val connectionTestIsSuccessful by readOnlyDelegate {
        hubClientFactory.lastConnectionTestResult.isSuccessful
    }

    val eventSyncStatus by readOnlyDelegate {
        hubApiStatus.get().getMessage(true)
    }

    val permissionManagementStatus by readOnlyDelegate {
        security.getImplementationName(true)
    }

    /**
     * Read and update are guarded by separate permissions, so a user with only ADMIN_READ_APP can
     * view but not change these settings.
     */
    override fun canAccess(): Boolean = loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
    override fun canUpdate(): Boolean {
        return loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
    }
}
