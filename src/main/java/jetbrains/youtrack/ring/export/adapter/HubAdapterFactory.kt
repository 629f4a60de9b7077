/*
 * Hands out one Hub sync adapter per kind of exported entity, building a new instance on every
 * call or property read. Each getter goes through fallback, which checks ringConfig.isEnabled at
 * call time, so the choice follows the configuration at that moment. The project and
 * notification-config adapters also branch on whether Hub is embedded. The user and group builders
 * are passed straight to the adapter constructors.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdProjectPin
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.export.AlreadyExportedResult
import jetbrains.youtrack.ring.export.dto.HubDtoBuilder

import org.springframework.stereotype.Component

@Component
class HubAdapterFactory {

    fun getUserAdapter(builder: HubDtoBuilder<XdUser, UserJSON>): HubSyncAdapter<XdUser> =
        fallback { UserHubSyncAdapter(builder) }

    /**
     * This is a getter property, so each read builds a fresh adapter rather than returning a
     * cached one.
     */
    val pinnedProjectsAdapter: HubSyncAdapter<XdProjectPin> get() =
        fallback { PinnedProjectHubSyncAdapter() }

    fun getGroupAdapter(builder: HubDtoBuilder<XdUserGroup, UserGroupJSON>): HubSyncAdapter<XdUserGroup> =
        fallback { GroupHubSyncAdapter(builder) }

    fun getRoleAdapter(): HubSyncAdapter<XdRole> =
        fallback { RoleHubSyncAdapter() }

    fun getDefaultRoleAdapter(): HubSyncAdapter<DefaultRole> = fallback { DefaultRoleHubSyncAdapter() }

    fun getPermissionAdapter(): HubSyncAdapter<Permission> = fallback { PermissionsHubSyncAdapter() }

    fun getMetadataConfigAdapter(): HubSyncAdapter<XdApplicationMetaData> = fallback {
        MetaDataHubSyncAdapter()
    }

    fun getKeyStoreAdapter(): HubSyncAdapter<XdStorageEntry> = fallback {
        KeyStoreHubSyncAdapter()
    }

    fun getTrustStoreAdapter(): HubSyncAdapter<XdStorageEntry> = fallback {
        TrustedCertificateHubSyncAdapter()
    }

    val projectAdapter: HubSyncAdapter<XdProject> get() = fallback {
        // An embedded Hub gets ProjectEmbeddedHubSyncAdapter and an external one gets
        // ProjectHubSyncAdapter; with Hub disabled, neither is constructed.
        if (ringConfig.hasEmbeddedHub()) ProjectEmbeddedHubSyncAdapter() else ProjectHubSyncAdapter()
    }

    val notificationConfigAdapter: HubSyncAdapter<XdNotificationsConfig> get() = fallback {
        // Notification settings sync only to an embedded Hub, so an external Hub yields the no-op
        // adapter even when enabled.
        if (ringConfig.hasEmbeddedHub()) NotificationsConfigHubSyncAdapter() else NoopAdapter()
    }

    // Without an enabled Hub connection every adapter is replaced by a no-op one
    private fun <T> fallback(adapter: () -> HubSyncAdapter<T>): HubSyncAdapter<T> =
        if (ringConfig.isEnabled) adapter() else NoopAdapter()

    /**
     * export reports every entity as already exported, and the remaining operations keep the
     * base-class defaults.
     */
    private class NoopAdapter<T> : HubSyncAdapter<T>() {
        override fun export(youtrackEntity: T): AlreadyExportedResult = AlreadyExportedResult("")
    }
}
