/*
 * Keeps a Slack integration service in Hub in step with the konnector URL parameter, storing its
 * key, service id and secret in ringSettings. The key is generated once at construction.
 * Registration creates a fresh secret, creates the service in Hub from toDto and records the
 * returned id. It then authenticates as that service to set vendor data. Update registers,
 * refreshes the existing service, or deletes it when the URL is empty; Hub lookups go by key, so
 * the stored key is what links this instance to its Hub service.
 */
package jetbrains.youtrack.ring.sync.service

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.main.LocalScoped
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.client.accounts.ServiceClient
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.persistence.ringSettings
import org.springframework.stereotype.Component
import java.util.UUID
import javax.ws.rs.core.UriBuilder

@Component
@LocalScoped
class SlackIntegrationService : RingService {

    private val url = ConfigurationParameter.getParameter("jetbrains.youtrack.konnector.url", "")

    /**
     * Until values are stored, these getters return the fixed placeholder rather than null, and
     * that placeholder is what gets sent to Hub.
     */
    override val key: String get() = ringSettings.konnectorKey ?: "service-is-disabled"

    override val uuid: String get() = ringSettings.konnectorServiceId ?: "service-is-disabled"

    override val secret: String get() = ringSettings.konnectorSecret ?: "service-is-disabled"

    init {
        if (ringSettings.konnectorKey == null) {
            ringSettings.konnectorKey = UUID.randomUUID().toString()
        }
    }

    override fun isRegistered() = getService() != null

    override fun register() {
        if (url.isNotEmpty()) {
            // The secret is stored before createService because toDto reads it through the getter,
            // while the uuid sent at that point is whatever id is already stored.
            ringSettings.konnectorSecret = UUID.randomUUID().toString()
            val registeredService = client.createService(toDto(), null)
            ringSettings.konnectorServiceId = registeredService.id

            updateVendorData(uuid, secret)
        }
    }

    override fun update() {
        val service = getService()
        if (url.isEmpty()) {
            // An empty URL means the service should not exist, and cleanup deletes it only when
            // the found id matches the stored one.
            cleanupService(service?.id)
        } else {
            if (service == null) {
                register()
            } else {
                client.updateService(uuid, toDto())
                updateVendorData(uuid, secret)
            }
        }
    }

    private fun toDto(): ServiceJSON {
        val service = ServiceJSON()
        service.id = uuid
        service.key = key
        service.secret = secret
        service.isTrusted = true
        service.homeUrl = url
        service.name = centralManager.applicationName + " Slack Integration"
        service.iconUrl = youTrackIconDataUri
        service.redirectUris = listOf(UriBuilder.fromPath(url).path("ring").path("oauth").build().toString())
        return service
    }

    private fun updateVendorData(serviceId: String, serviceSecret: String) {
        // This client is built from the service's own id and secret rather than the shared
        // hubClient credentials.
        val client = hubClient.accountsClient.hubClient.getAccountsClient(serviceId, serviceSecret)

        val serviceSettingsJSON = ServiceJSON()
        serviceSettingsJSON.applicationName = "YouTrack Slack Integration"
        serviceSettingsJSON.version = RingService.VERSION
        serviceSettingsJSON.vendor = RingService.VENDOR
        serviceSettingsJSON.releaseDate = RingService.RELEASE_DATE
        client.serviceClient.updateService(serviceId, serviceSettingsJSON)
    }

    private fun getService(): Service? {
        val filter = ServiceClient.filter()
        filter.query("key: $key")
        // Only the first service matching the key query is used.
        return client.getServicePage(filter, null).services.firstOrNull()
    }

    private fun cleanupService(remoteId: String?) {
        // When the Hub service is absent or its id differs from the stored id, nothing is deleted
        // and the local settings are left as they are.
        if (remoteId != null && ringSettings.konnectorServiceId == remoteId) {
            client.deleteService(remoteId)

            ringSettings.konnectorServiceId = null
            ringSettings.konnectorSecret = null
        }
    }
}
