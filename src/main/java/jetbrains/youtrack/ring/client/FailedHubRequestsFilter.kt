/*
 * Logs every Hub client response at a level picked from its status code. The message is built
 * inside mu logging lambdas, so it is only formatted when that level is enabled. It holds the
 * method, URI, status code and reason phrase, and response headers are appended only when trace is
 * enabled.
 */
package jetbrains.youtrack.ring.client

import javax.ws.rs.client.ClientRequestContext
import javax.ws.rs.client.ClientResponseContext
import jetbrains.youtrack.api.ring.HubClientFilter
import mu.KLogging
import org.springframework.stereotype.Component

@Component
class FailedHubRequestsFilter : HubClientFilter {

  companion object : KLogging()

  override fun handleResponse(request: ClientRequestContext, response: ClientResponseContext) {
    when {
      // 404 is tested before the broader branch so it is logged at info, not warn; any status
      // above 300 (for example 302 or 500) warns, while 300 and below go to trace.
      response.status == 404 -> logger.info {
        formatRequest(request, response)
      }
      response.status > 300 -> logger.warn {
        formatRequest(request, response)
      }
      else -> logger.trace { formatRequest(request, response) }
    }
  }

  private fun formatRequest(request: ClientRequestContext, response: ClientResponseContext): String {
    with(buildString {
      append("${request.method} ${request.uri} ${response.statusInfo.statusCode} ${response.statusInfo.reasonPhrase}")
    }) {
      return when {
        // Each header is shown as key:first value, one per line, so later values of a multi-valued
        // header are left out.
        logger.isTraceEnabled ->
          "$this\n${response.headers.map { "${it.key}:${it.value.first()}" }.joinToString(separator = "\n")}"
        else -> this
      }
    }
  }

}
