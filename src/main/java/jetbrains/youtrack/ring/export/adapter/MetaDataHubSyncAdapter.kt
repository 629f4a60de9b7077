/*
 * Links the application metadata entity to Hub and pushes its locale and logo into Hub's public
 * settings. add looks up Hub's built-in authorization module, stores that module's id as the
 * entity's hubUuid, and then runs the same settings push that update uses. remove is refused. The
 * settings push fetches the public settings page once and sends the locale and the logo as two
 * separate update calls, so a failed locale write does not stop the logo write.
 */
package jetbrains.youtrack.ring.export.adapter

import com.intellij.hub.core.data.uri.DataURI
import javax.ws.rs.WebApplicationException
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.jetpass.client.accounts.AuthModuleClient
import jetbrains.jetpass.client.accounts.SettingClient
import jetbrains.jetpass.rest.dto.LocaleJSON
import jetbrains.jetpass.rest.dto.PublicSettingsJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.hubUuid
import mu.KLogging

class MetaDataHubSyncAdapter : XdEntityHubSyncAdapter<XdApplicationMetaData>() {
    companion object : KLogging()

    /**
     * These getters run again on every access, so both clients are read from hubClient each time
     * they are used.
     */
    private val authModuleClient: AuthModuleClient get() = hubClient.accountsClientWithLongTimeouts.authModuleClient
    private val settingsClient: SettingClient get() = hubClient.accountsClientWithLongTimeouts.settingsClient

    override fun add(config: XdApplicationMetaData): HubExportResult {
        val coreAuthModules = authModuleClient.getAuthModulePage(
            AuthModuleClient.filter().query("type: {Build-in Authorization}"), null
        ).authmodules
        // An empty page means no module matched the query; a failure result is returned instead of
        // thrown, and hubUuid is left unchanged.
        return if (coreAuthModules.isEmpty()) {
            FailureExportResult("Can't locate built-in authorization module in Hub", IllegalStateException())
        } else {
            // Only the first match is used, and its id must be non-null or the !! throws.
            val ringId = coreAuthModules[0].id!!
            config.hubUuid = ringId

            // This runs after hubUuid is assigned, so an exception from the settings lookup leaves
            // the id stored even though add does not return a success.
            updateLocaleAndLogoSettings(config)

            SuccessExportResult(ringId, "Application metadata synchronized with Hub")
        }
    }

    override fun update(config: XdApplicationMetaData) {
        updateLocaleAndLogoSettings(config)
    }

    private fun updateLocaleAndLogoSettings(config: XdApplicationMetaData) {
        val settings = settingsClient.getSettingPage(
            SettingClient.filter().query("type: public"), null
        ).items
        // The exception propagates out of add and update because it is thrown before either try
        // block.
        if (settings.isEmpty()) {
            throw IllegalStateException("Hub returned no Settings for type 'public', skipping locale and logo sync")
        }

        val settingsId = settings[0].id!!

        // The locale is pushed only when the Hub is embedded; the logo update below runs in every
        // case.
        if (ringConfig.hasEmbeddedHub()) {
            try {
                val locale = ApplicationMetaDataImpl.getLocale()
                settingsClient.updateSetting(settingsId, PublicSettingsJSON().apply {
                    id = settingsId
                    this.locale = LocaleJSON().apply {
                        // For a locale such as en_US, name becomes "en_US", region "US" and
                        // language "en".
                        name = locale.toString()
                        region = locale.country
                        language = locale.language
                    }
                })
            } catch (e: WebApplicationException) {
                // The response body holds Hub's error text, which is logged alongside the
                // exception.
                val applicationError = e.response.readEntity(String::class.java)
                logger.warn(applicationError, e)
                persistentLog.warn("Got error while exporting locale data into Hub: ${e.message} $applicationError")
            } catch (e: Exception) {
                persistentLog.warn("Hub is not able to switch locale to ${ApplicationMetaDataImpl.getLocale()}", e)
            }
        }
        try {
            val logo = config.logo
            settingsClient.updateSetting(settingsId, PublicSettingsJSON().apply {
                id = settingsId
                if (logo == null) {
                    // An empty string is sent so that Hub clears any previously exported logo.
                    companyLogo = ""
                } else {
                    // A logo without a MIME type is encoded as PNG in the data URI.
                    val mimeType = logo.mimeType ?: "image/png"
                    companyLogo = DataURI(mimeType, logo.content).dataURI
                }
                // The motto flag is sent with every logo write, including when the logo is being
                // cleared.
                hubMottoHidden = true
            })
        } catch (e: WebApplicationException) {
            val applicationError = e.response.readEntity(String::class.java)
            logger.warn(applicationError, e)
            persistentLog.warn("Got error while exporting custom logo into Hub: ${e.message}")
        } catch (e: Exception) {
            persistentLog.warn("Failed to update custom logo in Hub", e)
        }
    }

    override fun remove(config: XdApplicationMetaData) {
        throw UnsupportedOperationException("Application metadata cannot be removed")
    }
}
