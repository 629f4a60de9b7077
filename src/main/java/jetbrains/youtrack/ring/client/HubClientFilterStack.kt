/*
 * Passes each outgoing Hub request and each received response through every injected
 * HubClientFilter, following the order of the injected list, so that one JAX-RS filter
 * registration can carry any number of them.
 */
package jetbrains.youtrack.ring.client

import javax.ws.rs.client.ClientRequestContext
import javax.ws.rs.client.ClientRequestFilter
import javax.ws.rs.client.ClientResponseContext
import javax.ws.rs.client.ClientResponseFilter
import jetbrains.charisma.main.LocalScoped
import jetbrains.youtrack.api.ring.HubClientFilter
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
class HubClientFilterStack @Autowired constructor(private val filters: List<HubClientFilter>)
    : ClientRequestFilter, ClientResponseFilter {

    override fun filter(request: ClientRequestContext) {
        filters.forEach { hubFilter -> hubFilter.handleRequest(request) }
    }

    /**
     * Response hooks run in the same order as request hooks, not reversed.
     */
    override fun filter(request: ClientRequestContext, response: ClientResponseContext) {
        filters.forEach { hubFilter -> hubFilter.handleResponse(request, response) }
    }
}
