/*
 * Sends one settings property as a JSON POST to a bundle backend on the loopback address. post
 * builds the target URI from configuration parameters and the current request, serializes the name
 * and value with a skip-validation flag, and runs the request on one shared default HTTP client.
 */
package jetbrains.youtrack.ring.listeners

import com.google.gson.GsonBuilder
import java.net.URI
import javax.ws.rs.core.UriBuilder
import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.youtrack.ring.persistence.XdRingBundleSettings
import mu.KLogging
import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.HttpClients
import org.springframework.stereotype.Service
import webr.framework.controller.BaseApplication

@Service("bundleRestClient")
class  BundleRestClient {
  companion object : KLogging()

  private val client = HttpClients.createDefault()
  /**
   * Evaluated once, when the bean is created; post does not consult it.
   */
  val shouldNotifyBundle = XdRingBundleSettings.isBundleDistribution()

  fun post(propertyName: String, propertyValue: String, skipBundleValidation: Boolean = false): HttpResponse {
    val post = HttpPost(buildUri())
    val json = toJson(propertyName, propertyValue, skipBundleValidation)
    post.entity = StringEntity(json, ContentType.APPLICATION_JSON)
    /**
     * The response goes back to the caller unread; consuming or closing its entity is left to the
     * caller.
     */
    return client.execute(post)
  }

  private fun buildUri() : URI {
    // A port parameter that is not a number makes toInt throw before any request is sent.
    val port = ConfigurationParameter.getParameter(XdRingBundleSettings.BUNDLE_LISTEN_PORT).toInt()
    val contextPath = BaseApplication.getRequest()?.contextPath ?: ""
    val protocol = BaseApplication.getRequest()?.scheme ?: "http"
    val bundleToken = ConfigurationParameter.getParameter(XdRingBundleSettings.BUNDLE_CONFIGURATOR_TOKEN)
    return UriBuilder
            .fromUri("$protocol://127.0.0.1$contextPath")
            .port(port)
            .path("bundle")
            .path("backend")
            .path("api")
            .path("settings")
            .queryParam("bundleBackendToken", bundleToken)
            .build()
  }

  /**
   * Gson takes the field names, giving {"property":{"name":…,"value":…},"skipValidation":false}.
   */
  private fun toJson(propertyName: String, propertyValue: String, skipBundleValidation: Boolean): String =
          GsonBuilder().setPrettyPrinting().create().toJson(
                  BundleMessage(
                          BundleProperty(propertyName, propertyValue),
                          skipBundleValidation))

  private data class BundleProperty(val name: String, val value: String)
  private data class BundleMessage(val property: BundleProperty, val skipValidation: Boolean)
}
