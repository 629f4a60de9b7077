/*
 * Applies Hub settings events to local configuration. Add and update events both fetch the
 * settings object by the event's target id and branch on its concrete type. License settings go
 * into the application metadata, and Jabber and SMTP settings into the notifications config.
 * Public settings switch the locale, and any other type is logged and skipped. Each branch has its
 * own guard, so an event may change nothing.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.charisma.installation.localizationService
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.settings.JabberSettings
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.api.settings.Settings
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.XdMailSendProtocol
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.persistence.ringSettings
import kotlinx.dnq.toXd
import mu.KLogging

/**
 * Updates YouTrack DB in accordance with event received from Hub Ring
 */
class SettingsHubEventListener : FilteringHubEventListener<Settings>(false) {

    companion object : KLogging()

    override fun handleAdded(event: Event) {
        updateSettings(event)
    }

    override fun handleUpdated(event: Event) {
        updateSettings(event)
    }

    private fun updateSettings(event: Event) {
        // The non-null cast throws if the lookup yields null or a non-Settings value, before any
        // branch runs.
        val settings = ringApi.settingsDAO[event.targetId] as Settings

        when (settings) {
            is LicenseSettings -> {
                // The license is copied only when it belongs to this installation's service id and
                // YouTrack is not hosted.
                if (ringSettings.serviceId == settings.service?.id && !ConfigurationUtil.isYoutrackHosted()) {
                    xdApplicationMetaData.username = settings.licenseName
                    xdApplicationMetaData.license = settings.licenseKey
                }
            }
            is JabberSettings -> {
                // Jabber settings that are enabled but lack a login, port or host are dropped
                // whole, leaving the previous Jabber config untouched.
                if (isValid(settings)) {
                    notificationsConfig.toXd<XdNotificationsConfig>().apply {
                        enableJabber = settings.isEnabled
                        jabberServer = settings.host
                        jabberServiceName = settings.serviceName
                        jabberPort = settings.port
                        jabberLogin = settings.login
                        jabberPassword = settings.password
                    }
                }
            }
            is SMTPSettings -> {
                // SMTP is copied only with an embedded Hub; otherwise the local SMTP config stays
                // as it is.
                if (ringConfig.hasEmbeddedHub() && isValid(settings)) {
                    notificationsConfig.toXd<XdNotificationsConfig>().apply {
                        enableSmtp = settings.isEnabled
                        smtpHost = settings.host
                        smtpPort = settings.port
                        smtpFrom = settings.from
                        smtpLogin = settings.login
                        smtpPassword = settings.password
                        mailProtocol = XdMailSendProtocol.fromString(settings.protocol)
                    }
                }
            }
            is PublicSettings -> {
                // Each supported locale whose language matches the Hub locale's language triggers
                // changeLocale, in list order.
                if (ringConfig.hasEmbeddedHub()) {
                    localizer.supportedLocales
                            .filter { it.locale.language == settings.locale!!.language }
                            .forEach { localizationService.changeLocale(it.locale) }
                }
            }
            else -> {
                logger.warn("Unknown settings type seceived from Hub [${event.targetType}], ignoring")
            }
        }
    }

    /**
     * Disabled settings always pass, so turning SMTP off works even with empty fields; enabled
     * settings need a host, port and from address.
     */
    private fun isValid(settings: SMTPSettings) =
            !settings.isEnabled || (settings.host != null && settings.port != null && settings.from != null)

    private fun isValid(settings: JabberSettings) =
            !settings.isEnabled || (settings.login != null && settings.port != null && settings.host != null && settings.port != null)

}
