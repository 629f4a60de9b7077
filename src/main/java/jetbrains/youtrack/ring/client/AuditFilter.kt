/*
 * Records successful write calls made through the Hub client in the Ring audit log as method plus
 * URI.
 */
package jetbrains.youtrack.ring.client

import javax.ws.rs.client.ClientRequestContext
import javax.ws.rs.client.ClientResponseContext

import jetbrains.youtrack.api.ring.HubClientFilter
import jetbrains.youtrack.ring.ringAuditLog

import org.springframework.stereotype.Service

@Service
class AuditFilter : HubClientFilter {
    override fun handleResponse(request: ClientRequestContext, response: ClientResponseContext) {
        // Only non-GET calls with status below 400 are logged; token endpoint calls are skipped
        // below.
        if (!"GET".equals(request.method, true) && response.status < 400) {
            val uri = request.uri.toString()
            // For example, a POST to .../oauth2/token with status 200 is not logged, and neither
            // is a PUT that returned 404.
            if (!uri.endsWith("/oauth2/token")) {
                ringAuditLog.log("${request.method} ${request.uri}")
            }
        }
    }

    override fun handleRequest(request: ClientRequestContext) {
        // Only delegates to the interface default, so this filter adds nothing on the request
        // side.
        super.handleRequest(request)
    }
}
