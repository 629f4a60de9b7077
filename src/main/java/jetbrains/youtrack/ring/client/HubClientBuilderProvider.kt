/*
 * Provides two Hub client builders that talk through Jersey on the Apache HTTP connector and
 * differ only in their timeouts. Building either one reads jerseyClientBuilder, which creates a
 * fresh ClientConfig and a fresh connection pool and registers the filter stack fetched from the
 * service locator. As a result, each builder ends up with its own pool. Each builder is created
 * once, on first access, and then reused.
 */
package jetbrains.youtrack.ring.client

import javax.ws.rs.client.ClientBuilder
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.client.hub.HubClient
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.ssl.createSSLContext
import org.apache.http.config.RegistryBuilder
import org.apache.http.conn.socket.ConnectionSocketFactory
import org.apache.http.conn.socket.PlainConnectionSocketFactory
import org.apache.http.conn.ssl.DefaultHostnameVerifier
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager
import org.glassfish.jersey.apache.connector.ApacheClientProperties
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider
import org.glassfish.jersey.client.ClientConfig
import org.springframework.stereotype.Service

@Service
class HubClientBuilderProvider {
  /**
   * Ten seconds in milliseconds, used as both read and connect timeout.
   */
  private val CLIENT_TIMEOUT = 10 * 1000

  /**
   * 120 seconds in milliseconds, for the remote-API builder.
   */
  private val REMOTE_API_TIMEOUT = 120 * 1000

  private val hubFilterStack: HubClientFilterStack
    get() = ServiceLocator.getBean("hubClientFilterStack") as HubClientFilterStack

  /**
   * This is a getter, so every read builds a new config and a new pool. The pool is marked shared,
   * which in Jersey means closing a client does not shut the pool down.
   */
  private val jerseyClientBuilder: ClientBuilder
    get() {
      val clientConfig = ClientConfig()
      clientConfig.property(ApacheClientProperties.CONNECTION_MANAGER,
                            connectionManager)
      clientConfig.property(ApacheClientProperties.CONNECTION_MANAGER_SHARED,
                            true)
      clientConfig.connectorProvider(ApacheConnectorProvider())

      clientConfig.register(hubFilterStack)
      return ClientBuilder.newBuilder().withConfig(clientConfig)
    }

  /**
   * The synchronized lazy block builds this once, even when several threads ask at the same time.
   */
  val clientBuilder: HubClient.HubClientBuilder by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    val builder = HubClient.builder(jerseyClientBuilder)
    builder.readTimeout(CLIENT_TIMEOUT).connectTimeout(CLIENT_TIMEOUT)
    builder.apiVersion(APIVersion.NEW_TEAMS)
    return@lazy builder
  }

  val clientBuilderForRemoteApi: HubClient.HubClientBuilder by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    val builder = HubClient.builder(jerseyClientBuilder)
    builder.readTimeout(REMOTE_API_TIMEOUT).connectTimeout(REMOTE_API_TIMEOUT)
    builder.apiVersion(APIVersion.NEW_TEAMS)
    return@lazy builder
  }

  /**
   * This getter also runs anew on each read. Plain HTTP and HTTPS are both supported, with HTTPS
   * using the SSL context from createSSLContext and standard hostname checks. Only hosted
   * installations raise the pool limits, to 1000 connections in total and 100 per route; otherwise
   * the library defaults stay.
   */
  private val connectionManager: PoolingHttpClientConnectionManager
    get() {
      val sslConnectionSocketFactory = SSLConnectionSocketFactory(
          createSSLContext(), DefaultHostnameVerifier())
      val registry = RegistryBuilder
          .create<ConnectionSocketFactory>()
          .register("http", PlainConnectionSocketFactory.getSocketFactory())
          .register("https", sslConnectionSocketFactory).build()
      val connectionManager = PoolingHttpClientConnectionManager(registry)
      if (ConfigurationUtil.isYoutrackHosted) {
        connectionManager.maxTotal = 1000
        connectionManager.defaultMaxPerRoute = 100
      }
      return connectionManager
    }
}
