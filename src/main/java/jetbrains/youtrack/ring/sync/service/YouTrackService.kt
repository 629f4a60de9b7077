/*
 * Registers and updates the main Hub service for YouTrack, whose id and secret live in
 * ringSettings. register uses the anonymous client, since no credentials exist yet, and stores
 * what Hub returns. update first does extra work on an embedded Hub: it moves license settings
 * from the Hub's own service to this one and makes the root group header-visible. It then always
 * pushes the DTO from getServiceJsonForUpdate. That DTO resolves the home URL through a chain of
 * fallbacks.
 */
package jetbrains.youtrack.ring.sync.service

import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.pojo.api.ServiceImpl
import jetbrains.jetpass.pojo.api.settings.LicenseSettingsImpl
import jetbrains.jetpass.rest.dto.LicenseJSON
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import mu.KLogging
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.ring.client.ConnectionTestResult
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.impl.hubServiceUuid
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.charisma.persistent.xdApplicationMetaData
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component
import webr.framework.url.UrlUtil

@Component
class YouTrackService : RingService {
    /**
     * Throws NullPointerException until register has stored an id; key reuses this id.
     */
    override val uuid: String
        get() = ringSettings.serviceId!!

    override val secret: String
        get() = ringSettings.secret!!

    override val key: String
        get() = uuid

    companion object : KLogging() {
        // fetching serviceId and secret from Hub
        val REGISTER_PARTIAL: Partial<Partial.Service> = Partial.service(Partial.Service.ID, Partial.Service.SECRET)
    }

    /**
     * Any test result other than SERVICE_NOT_REGISTERED counts as registered, including other
     * connection failures.
     */
    override fun isRegistered(): Boolean {
        val connectionTestResult = hubClientFactory.testConnection()
        return connectionTestResult != ConnectionTestResult.SERVICE_NOT_REGISTERED
    }

    override fun register() {
        val client = hubClient.anonymousAccountsClient.serviceClient
        // REGISTER_PARTIAL makes the response carry the generated id and secret.
        val created = client.createService(getServiceJsonForCreate(), REGISTER_PARTIAL)
        ringSettings.serviceId = created.id
        ringSettings.secret = created.secret
        // Persists the new credentials so later uuid and secret reads succeed.
        flush()
    }

    override fun update() {
        val hubLicenseSettings = ringApi.settingsDAO.licenseSettings
        if (ringConfig.hasEmbeddedHub()) {
            // The license settings are moved only while they still point at the embedded Hub's own
            // service; name and key come from application metadata.
            if (hubLicenseSettings.service!!.id == hubServiceUuid) {
                val hubService = ServiceImpl().apply {
                    id = ringSettings.serviceId
                    applicationName = "YouTrack"
                }
                ringApi.serviceDAO.update(ringSettings.serviceId, hubService)
                // license settings
                ringApi.settingsDAO.update(hubLicenseSettings.id, LicenseSettingsImpl().apply {
                    service = hubService
                    licenseName = xdApplicationMetaData.username
                    licenseKey = xdApplicationMetaData.license
                })
            }
        }
        if (ringConfig.hasEmbeddedHub()) {
            // adding "All Users" group as headervisibleGroup in Service
            val allUsers = ringApi.userGroupDAO.rootUserGroup.let { UserGroupJSON(it) }
            // The group is added only if the embedded Hub has a service with this uuid.
            ringApi.serviceDAO[uuid]?.let {
                client.getHeadervisiblegroupsClient(uuid).addHeaderVisibleGroup(allUsers, null)
            }
        }
        // Runs on every update, embedded Hub or not, and needs serviceId to be set.
        client.updateService(ringSettings.serviceId!!, getServiceJsonForUpdate())
    }

    /**
     * The create payload differs from the update payload only by the display name.
     */
    private fun getServiceJsonForCreate() = getServiceJsonForUpdate().apply {
        name = centralManager.applicationName
    }

    private fun getServiceJsonForUpdate() = ServiceJSON().apply {
        id = ringSettings.serviceId
        secret = ringSettings.secret

        // Tried in order: global base URL, then the notifications config base URL, then the local
        // fallback; an exception from the first lookup is only logged.
        var baseUrl: String?
        try {
            baseUrl = UrlUtil.getGlobalBaseUrl()
        } catch (e: Exception) {
            baseUrl = null
            logger.warn("Unable to compute home URL for YouTrack service, falling back to 127.0.0.1", e)
        }
        if (baseUrl == null) {
            baseUrl = notificationsConfig.toXd<XdNotificationsConfig>().baseUrl
        }
        if (baseUrl == null) {
            homeUrl = "http://127.0.0.1"
        } else {
            homeUrl = baseUrl.normalizeUrl()
        }

        applicationName = "YouTrack"
        version = RingService.VERSION
        vendor = RingService.VENDOR
        iconUrl = youTrackIconDataUri
        releaseDate = RingService.RELEASE_DATE
        userUriPattern = "/users/:id"
        groupUriPattern = ""
        licenseSettings = LicenseJSON().apply {
            licenseName = xdApplicationMetaData.username
            licenseKey = xdApplicationMetaData.license
        }
    }

    private fun String.normalizeUrl() = if (this.startsWith("http")) this else "http://$this"
}
