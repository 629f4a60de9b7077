/*
 * Copies the notification config's SMTP and Jabber settings into Hub. Both add and update call
 * replicateIntoHub, which fetches every Hub setting and overwrites each SMTP or Jabber item with a
 * DTO built from the config. Other setting types are left alone. Any exception is turned into a
 * FailureExportResult instead of propagating.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.jetpass.api.settings.JabberSettings
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.client.accounts.SettingClient
import jetbrains.jetpass.rest.dto.JabberSettingsJSON
import jetbrains.jetpass.rest.dto.KeyStoreJSON
import jetbrains.jetpass.rest.dto.SmtpSettingsJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid

class NotificationsConfigHubSyncAdapter : XdEntityHubSyncAdapter<XdNotificationsConfig>() {

    override fun add(config: XdNotificationsConfig): HubExportResult {
        return replicateIntoHub(config)
    }

    fun replicateIntoHub(config: XdNotificationsConfig): HubExportResult {
        try {
            val settings = settingsClient.getSettingPage(null, null).items

            for (setting in settings) {
                when (setting) {
                    is SMTPSettings -> settingsClient.updateSetting(setting.id!!, config.toSmtpSettings())
                    is JabberSettings -> settingsClient.updateSetting(setting.id!!, config.toXmppSettings())
                }
            }

            // The reported id belongs to the first setting of any type, not necessarily an SMTP
            // one; an empty page makes settings[0] throw, and the catch below turns that into a
            // failure.
            return SuccessExportResult(settings[0].id!!, "Notification config synced with Hub")
        } catch (e: Exception) {
            return FailureExportResult("Failed to sync notification config with Hub", e)
        }
    }

    override fun update(config: XdNotificationsConfig) {
        // The result is discarded, so errors caught inside replicateIntoHub never reach the
        // caller.
        replicateIntoHub(config)
    }


    private fun XdNotificationsConfig.toSmtpSettings() = SmtpSettingsJSON().apply {
        enabled = enableSmtp
        // When SMTP is disabled, only enabled=false is sent and the connection fields stay unset
        // on the DTO.
        if (enableSmtp) {
            host = smtpHost
            port = smtpPort
            protocol = mailProtocol?.displayName
            from = smtpFrom
            login = smtpLogin
            password = smtpPassword
            // The key store is referenced by the Hub id of sslKey; with no key, no keyStore is
            // attached.
            if (sslKey != null) {
                keyStore = KeyStoreJSON().apply {
                    id = sslKey?.hubUuid
                }
            }
        }
    }

    private fun XdNotificationsConfig.toXmppSettings() = JabberSettingsJSON().apply {
        enabled = enableJabber
        if (enableJabber) {
            host = jabberServer
            port = jabberPort
            serviceName = jabberServiceName
            login = jabberLogin
            password = jabberPassword
            // SASL is always requested whenever Jabber is enabled.
            saslEnabled = true
        }
    }

    private val settingsClient: SettingClient
        get() = hubClient.accountsClientWithLongTimeouts.settingsClient
}
