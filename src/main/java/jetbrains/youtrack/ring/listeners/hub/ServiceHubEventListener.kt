/*
 * Keeps the redirect URI registry in step with the redirect URIs Hub stores for this
 * installation's own service id. It loads them once before start and reloads them on each update
 * event for that same service.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.rest.redirectUriRegistry

class ServiceHubEventListener : FilteringHubEventListener<Service>(false) {

    override fun beforeStart() {
        ringSettings.serviceId?.let { updateUris(it) }
    }

    override fun handleUpdated(event: Event) {
        if (event.targetId == ringSettings.serviceId) {
            updateUris(event.targetId)
        }
    }

    /**
     * If Hub returns no service or no redirect URIs, the registry keeps its previous contents.
     */
    private fun updateUris(id: String) {
        hubClient.accountsClient.serviceClient.getService(id, Partial.service(
                Partial.Service.REDIRECT_URIS
        ))?.redirectUris?.let { redirectUriRegistry.updateRedirectUris(it.toSet()) }
    }
}
