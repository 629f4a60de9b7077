/*
 * Keeps the Hub service registration listing redirect URIs for the address this server is reached
 * at. A request whose host matches the base URL host becomes a base URI. If a suffixed form of it
 * is missing from the cached set, the service's list is extended and written back to Hub, and the
 * cache is replaced.
 */
package jetbrains.youtrack.ring.sync

import java.net.URI
import java.util.TreeSet
import java.util.concurrent.ConcurrentSkipListSet
import javax.servlet.http.HttpServletRequest
import jetbrains.charisma.main.LocalScoped
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.client.accounts.ServiceClient
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.persistence.ringSettings
import mu.KLogging
import org.springframework.stereotype.Component
import webr.framework.url.UrlUtil

@Component
@LocalScoped
class RedirectUriRegistry {

    private val client: ServiceClient
        get() = hubClient.accountsClient.serviceClient

    /**
     * Volatile so that a set swapped in by either update method is seen by all request threads.
     */
    @Volatile
    private var redirectUris: Set<String> = HashSet()

    fun ensureRedirectUriExists(req: HttpServletRequest) {
        try {
            // Only the host of the configured base URL is registered, not any host a request names.
            if (!req.serverName.equals(UrlUtil.getGlobalBaseUrl()?.let { URI(it).host }, true)) return
            val builder = StringBuilder(req.scheme)
            builder.append("://").append(req.serverName)
            if (req.shouldAppendPortToRedirectUri()) {
                builder.append(":").append(req.serverPort)
            }
            if (req.contextPath.isNotEmpty()) {
                builder.append(req.contextPath)
            }
            val uri = builder.toString()
            // Each pattern missing from the cache triggers one update call with the base URI.
            REDIRECT_URI_PATTERNS
                .filterNot { redirectUris.contains("$uri$it") }
                .forEach { updateServiceRedirectUris(uri) }
        } catch (e: Exception) {
            // Failures are only logged, so a request never fails because of registration.
            logger.warn("Failed to register redirect uri in Hub", e)
        }
    }

    fun updateRedirectUris(uris: Set<String>) {
        redirectUris = ConcurrentSkipListSet(uris)
    }

    @Synchronized
    fun updateServiceRedirectUris(newRedirectUri: String) {
        val service: Service? = ringApi.serviceDAO.get(ringSettings.serviceId)
        val updatedService = ServiceJSON()

        // A sorted set holding the current service URIs plus, for each pattern, the absolute form
        // and a relative form such as ./oauth. If the service is null, only the new entries are
        // sent.
        val redirectUris = TreeSet<String>()
        service?.redirectUris?.forEach { redirectUris.add(it) }
        REDIRECT_URI_PATTERNS.forEach {
            redirectUris.add("$newRedirectUri$it")
            redirectUris.add(".$it")
        }

        updatedService.redirectUris = redirectUris

        client.updateService(ringSettings.serviceId!!, updatedService)
        // The cache is replaced only after updateService returns. If that call throws, the cache
        // stays unchanged and a later request tries again.
        this.redirectUris = redirectUris
    }

    private fun HttpServletRequest.shouldAppendPortToRedirectUri(): Boolean {
        // http on 80 and https on 443 add no port, while http on 8080 keeps :8080.
        return !(scheme.equals("http", true) && serverPort == 80) &&
                !(scheme.equals("https", true) && serverPort == 443)
    }

    companion object : KLogging() {
        private val REDIRECT_URI_PATTERNS = arrayOf("/admin/hub", "/oauth")
    }
}
