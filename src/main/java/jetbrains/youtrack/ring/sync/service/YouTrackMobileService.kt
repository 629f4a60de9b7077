/*
 * Keeps a Hub service entry for the mobile client, found by a fixed key that also serves as its
 * secret. The uuid is resolved once, lazily: if a lookup by key finds nothing, the service is
 * registered first, and the id comes from a second lookup. register and update send the DTO built
 * by toDto through client. They then rewrite the vendor fields through an accounts client logged
 * in with the service's own id and secret.
 */
package jetbrains.youtrack.ring.sync.service

import jetbrains.charisma.main.LocalScoped
import jetbrains.jetpass.client.accounts.ServiceClient
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.ring.client.hubClient
import org.springframework.stereotype.Component

@Component
@LocalScoped
class YouTrackMobileService: RingService {
    override val key: String = "<youtrack-mobile-service-key>"
    override val secret: String = key

    /**
     * Falls back to "unknown" when the lookup by key still finds no service after registration.
     */
    override val uuid: String by lazy {
        if (!isRegistered()) {
            register()
        }
        getService()?.id ?: "unknown"
    }

    override fun isRegistered() = getService() != null

    override fun register() {
        client.createService(toDto(), null)
        updateVendorData(uuid, secret)
    }

    override fun update() {
        if (isRegistered()) {
            client.updateService(uuid, toDto())
            updateVendorData(uuid, secret)
        } else {
            register()
        }
    }

    private fun toDto() = ServiceJSON().apply {
        key = this@YouTrackMobileService.key
        secret = this@YouTrackMobileService.secret
        // The service is created non-trusted, and the custom-scheme URI is the only redirect URI
        // it lists.
        trusted = false
        redirectUris = setOf("ytoauth://landing.url")
        name = "${centralManager.applicationName} Mobile"
        iconUrl = youTrackIconDataUri
    }

    private fun updateVendorData(serviceId: String, serviceSecret: String) {
        // we need to do it with serviceId/serviceSecret credentials
        val client = hubClient.accountsClient.hubClient.getAccountsClient(serviceId, serviceSecret)
        client.serviceClient.updateService(serviceId, ServiceJSON().apply {
            applicationName = "YouTrack"
            version = RingService.VERSION
            vendor = RingService.VENDOR
            releaseDate = RingService.RELEASE_DATE
        })
    }

    /**
     * Queries services by key; if several match, the first on the page is used, and null means
     * none exists.
     */
    private fun getService(): ServiceJSON? {
        val filter = ServiceClient.filter()
        filter.query("key: $key")
        val servicePage = client.getServicePage(filter, null)
        return servicePage.services.firstOrNull()
    }
}
