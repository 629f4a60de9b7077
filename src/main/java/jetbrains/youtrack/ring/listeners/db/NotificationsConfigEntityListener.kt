/*
 * Mirrors notifications configuration changes to Hub and guards against disabling SMTP. Additions
 * are exported and updates are pushed through the notification config adapter, while removals are
 * ignored. Before constraints are checked, turning SMTP off is rejected with a localized error
 * when Hub's public settings require email verification.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.hubAdapterFactory

class NotificationsConfigEntityListener : HubReplicatingXdEntityAdapter<XdNotificationsConfig>() {
    override fun removed(removed: XdNotificationsConfig) {

    }

    override fun areChangesInterestingForHub(
       old: XdNotificationsConfig,
       current: XdNotificationsConfig
    ): Boolean {
        // Every update is treated as relevant to Hub, with no filtering by field.
        return true
    }

    override fun updated(old: XdNotificationsConfig, current: XdNotificationsConfig) {
        hubAdapterFactory.notificationConfigAdapter.update(current)
    }

    override fun added(added: XdNotificationsConfig) {
        hubAdapterFactory.notificationConfigAdapter.export(added)
    }

    override fun updatedSyncBeforeConstraints(old: XdNotificationsConfig, current: XdNotificationsConfig) {
        // Only the switch from enabled to disabled is checked, and the throw aborts that change.
        if (old.enableSmtp && !current.enableSmtp) {
            val emailVerificationRequired = ringApi.settingsDAO.publicSettings.isEmailVerificationRequired
            if (emailVerificationRequired) {
                throw LocalizedLogicException(
                    LocalizationObject(
                        "NotificationsConfigEntityListener.You_cannot_disable_the_SMTP_notification",
                        arrayOf<Any>()
                    )
                )
            }
        }
    }
}
