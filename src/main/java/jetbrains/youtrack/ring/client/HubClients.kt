/*
 * Builds and holds the clients used to reach the Hub server named in ringSettings, and grades
 * whether that server can be reached and accepts this service's credentials. Both connect and
 * testConnection run inside a transient-store transaction and record their outcome in
 * connectionTestResult. connect checks the URL, builds the clients from a bean looked up by name,
 * and stores the result of each stage in turn. Once the URL check passes, testConnection reads the
 * anonymous and credentialed clients, so connect must have assigned them first or the lateinit
 * fields throw.
 */
package jetbrains.youtrack.ring.client

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult
import jetbrains.jetpass.client.oauth2.OAuth2Client
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.ring.persistence.ringSettings

import mu.KLogging

open class HubClients {
    /**
     * Set only by connect or a subclass; volatile so a client assigned in one thread is seen by
     * readers in other threads.
     */
    @Volatile open lateinit var accountsClient: BaseAccountsClient
    protected set
    @Volatile open lateinit var accountsClientForApi: BaseAccountsClient
    protected set
    @Volatile open lateinit var anonymousAccountsClient: BaseAccountsClient
    protected set
    @Volatile open lateinit var oauthClient: OAuth2Client
    protected set
    /**
     * Holds NOT_YET_DEFINED until connect or testConnection first stores a result.
     */
    @Volatile var connectionTestResult: ConnectionTestResult = ConnectionTestResult.NOT_YET_DEFINED
    protected set

    /**
     * Only FORBIDDEN_URL stops the build. Other outcomes are stored and the next stage still runs,
     * so after a normal return the stored value is the checkService result.
     */
    fun connect() {
        DnqUtils.getTransientStore().transactional {
            connectionTestResult = checkConnectionPreconditions()
            if (connectionTestResult === ConnectionTestResult.FORBIDDEN_URL) {
                throw IllegalStateException(ConnectionTestResult.FORBIDDEN_URL.getMessage(false))
            }
            val provider = ServiceLocator.getBean("hubClientBuilderProvider") as HubClientBuilderProvider
            // The plain client supplies the anonymous, credentialed and OAuth clients; the
            // remote-API builder below supplies only accountsClientForApi.
            val hubClient = provider.clientBuilder.build(ringSettings.url!!)
            val hubClientForRemoteApi = provider.clientBuilderForRemoteApi.build(ringSettings.url!!)
            anonymousAccountsClient = hubClient.getAccountsClient()
            connectionTestResult = checkNetworkConnectivity(anonymousAccountsClient)
            accountsClient = hubClient.getAccountsClient(ringSettings.serviceId, ringSettings.secret, *JB_APPS)
            connectionTestResult = checkService(accountsClient)
            oauthClient = hubClient.getOAuthClient()
            accountsClientForApi = hubClientForRemoteApi.getAccountsClient(ringSettings.serviceId, ringSettings.secret, *JB_APPS)
        }
    }

    /**
     * Stops at the first stage that is not OK, and stores that result. For example, UNKNOWN_HOST
     * from the network check means checkService is never called.
     */
    fun testConnection(): ConnectionTestResult {
        return DnqUtils.getTransientStore().transactional {
            var result = checkConnectionPreconditions()
            if (result == ConnectionTestResult.OK) {
                result = checkNetworkConnectivity(anonymousAccountsClient)
                if (result == ConnectionTestResult.OK) {
                    result = checkService(accountsClient)
                }

            }
            connectionTestResult = result
            result
        }
    }

    private fun checkConnectionPreconditions(): ConnectionTestResult {
        if (!"true".equals(ConfigurationParameter.getParameter("jetbrains.youtrack.ring.jbsso"), ignoreCase = true)
                && looksLikeJbSso(ringSettings.url)) {
            return ConnectionTestResult.FORBIDDEN_URL
        } else {
            val url = ringSettings.url
            return if (!url.isNullOrEmpty()) ConnectionTestResult.OK else ConnectionTestResult.EMPTY_URL
        }
    }

    private fun looksLikeJbSso(url: String?): Boolean {
        return url != null && url.contains("hub.jetbrains.com")
    }

    /**
     * Checks through the anonymous client, so only reachability-type statuses are decisive. Any
     * exception becomes a failed result carrying the exception's message.
     */
    private fun checkNetworkConnectivity(client: BaseAccountsClient): ConnectionTestResult {
        try {
            val result = client.checkServiceCredentials()
            if (result.status !== ServiceCredentialsValidationResult.Status.OK) {
                return when (result.status) {
                    ServiceCredentialsValidationResult.Status.EMPTY_URL -> ConnectionTestResult.EMPTY_URL
                    ServiceCredentialsValidationResult.Status.MALFORMED_URL -> ConnectionTestResult.MALFORMED_URL
                    ServiceCredentialsValidationResult.Status.UNKNOWN_HOST -> ConnectionTestResult.UNKNOWN_HOST
                    ServiceCredentialsValidationResult.Status.CANT_CONNECT -> ConnectionTestResult.CANT_CONNECT
                    ServiceCredentialsValidationResult.Status.TIMEOUT -> ConnectionTestResult.TIMEOUT
                    ServiceCredentialsValidationResult.Status.WRONG_URL -> ConnectionTestResult.WRONG_URL
                    // the server was reached; missing credentials are checked separately
                    ServiceCredentialsValidationResult.Status.SERVICE_CREDENTIALS_UNDEFINED -> ConnectionTestResult.OK
                    else -> ConnectionTestResult(false, result.status.message)
                }
            }
        }
        catch (e: Exception) {
            return ConnectionTestResult(false, e.message)
        }

        return ConnectionTestResult.OK
    }

    /**
     * Checks through the credentialed client and logs the status and its message for any non-OK
     * answer. Both undefined and unregistered credentials map to SERVICE_NOT_REGISTERED, and
     * SERVICE_NOT_VERIFIED maps to SERVICE_NOT_TRUSTED.
     */
    private fun checkService(client: BaseAccountsClient): ConnectionTestResult {
        try {
            val result = client.checkServiceCredentials()
            if (result.status !== ServiceCredentialsValidationResult.Status.OK) {
                logger.info("${result.status.message}: ${result.message}")
                return when (result.status) {
                    ServiceCredentialsValidationResult.Status.SERVICE_CREDENTIALS_UNDEFINED, ServiceCredentialsValidationResult.Status.SERVICE_NOT_REGISTERED -> ConnectionTestResult.SERVICE_NOT_REGISTERED
                    ServiceCredentialsValidationResult.Status.SERVICE_WRONG_SECRET -> ConnectionTestResult.SERVICE_WRONG_SECRET
                    ServiceCredentialsValidationResult.Status.SERVICE_NOT_VERIFIED -> ConnectionTestResult.SERVICE_NOT_TRUSTED
                    else -> ConnectionTestResult(false, result.status.message)
                }
            }
        }
        catch (e: Exception) {
            return ConnectionTestResult(false, e.message)
        }

        return ConnectionTestResult.OK
    }

    companion object : KLogging() {
        /**
         * Spread as varargs after the service id and secret each time a credentialed accounts
         * client is built.
         */
        private val JB_APPS = arrayOf("YouTrack", "Upsource", "TeamCity", "Notifications", "VCS Hosting")
    }
}
