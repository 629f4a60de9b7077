package jetbrains.youtrack.ring.export

import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.ssl.keystore.keyStorage
import jetbrains.charisma.ssl.keystore.trustStorage
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.ssl.XdKeyStorage
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.dto.ExportGroupHubDtoBuilder
import jetbrains.youtrack.ring.export.dto.ExportUserHubDtoBuilder
import jetbrains.youtrack.ring.isTeam
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.ringAuditLog
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

/**
 * Exports into Hub what is not there yet, through the adapters, which skip what already has a Hub
 * id. The order matters: roles need permission ids, groups need roles and projects, users need
 * groups, the SMTP settings need the key store.
 */
@Component("incrementalExporter")
class IncrementalExporter {

    /**
     * Hub notifications are suspended meanwhile, so the Hub ids written here are not sent back.
     */
    fun export() = ringAuditLog.withActivity("Hub export") {
        val suspended = HubReplicatingMarker.areRingNotificationsForThreadSuspended()
        HubReplicatingMarker.suspendRingNotificationsForThread()
        try {
            exportAll()
        } finally {
            if (!suspended) HubReplicatingMarker.resumeRingNotificationsForThread()
        }
    }

    private fun exportAll() {
        with(hubAdapterFactory) {
            step("permissions") { getPermissionAdapter().bulkExport(Permission.values().toList()) }
            step("roles") { getRoleAdapter().bulkExport(XdRole.all().toList()) }
            step("default roles") { getDefaultRoleAdapter().bulkExport(DefaultRole.values().toList()) }
            step("projects") {
                projectAdapter.bulkExport(XdProject.all().toList())
                ringApi.syncNow()
            }
            step("user groups") {
                getGroupAdapter(ExportGroupHubDtoBuilder()).bulkExport(XdUserGroup.all().toList().filter { !it.isTeam() })
                ringApi.syncNow()
            }
            step("users") { getUserAdapter(ExportUserHubDtoBuilder()).bulkExport(XdUser.all().toList().filter { !it.isSystem && !it.isService }) }
            step("application metadata") { getMetadataConfigAdapter().export(xdApplicationMetaData) }
            step("key store") { getKeyStoreAdapter().bulkExport(keyStorage.toXd<XdKeyStorage>().entries.toList()) }
            step("trust store") { getTrustStoreAdapter().bulkExport(trustStorage.entries.toList()) }
            step("notification settings") { notificationConfigAdapter.export(XdNotificationsConfig.wrap(notificationsConfig)) }
        }
    }

    /**
     * Each step runs in its own transaction; a failed step is logged and the next one still runs.
     */
    private fun step(name: String, action: () -> Unit) {
        try {
            DnqUtils.getTransientStore().transactional { action() }
        } catch (e: Exception) {
            persistentLog.error("Failed to export $name into Hub", e)
        }
    }
}
