package jetbrains.youtrack.ring.client

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult
import jetbrains.jetpass.client.oauth2.OAuth2Client
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.ring.persistence.ringSettings

import mu.KLogging

/**
 * Fields are volatile so threads reading them see the latest assignment from connect() or
 * testConnection().
 */
open public class HubClients {
    @Volatile open public lateinit var accountsClient: BaseAccountsClient
    protected set
    @Volatile open public lateinit var accountsClientForApi: BaseAccountsClient
    protected set
    @Volatile open public lateinit var anonymousAccountsClient: BaseAccountsClient
    protected set
    @Volatile open public lateinit var oauthClient: OAuth2Client
    protected set
    @Volatile public var connectionTestResult: ConnectionTestResult = ConnectionTestResult.NOT_YET_DEFINED
    protected set

    public fun connect(): Unit {
        DnqUtils.getTransientStore().transactional {
            this@HubClients.connectionTestResult = this@HubClients.checkConnectionPreconditions()
            // Only FORBIDDEN_URL aborts here; any other outcome is recorded and the clients are
            // still built.
            if (this@HubClients.connectionTestResult === ConnectionTestResult.FORBIDDEN_URL) {
                throw IllegalStateException(ConnectionTestResult.FORBIDDEN_URL.getMessage(false))
            }
            val provider = ServiceLocator.getBean("hubClientBuilderProvider") as HubClientBuilderProvider
            val clientBuilder = provider.clientBuilder
            val hubClient = clientBuilder.build(ringSettings.url!!)
            val clientBuilderForRemoteApi = provider.clientBuilderForRemoteApi
            val hubClientForRemoteApi = clientBuilderForRemoteApi.build(ringSettings.url!!)
            anonymousAccountsClient = hubClient.getAccountsClient()
            // Each check overwrites connectionTestResult, so after connect() it holds the
            // checkService outcome, not this one.
            this@HubClients.connectionTestResult = this@HubClients.checkNetworkConnectivity(this@HubClients.anonymousAccountsClient)
            accountsClient = hubClient.getAccountsClient(ringSettings.serviceId, ringSettings.secret, *JB_APPS)
            this@HubClients.connectionTestResult = this@HubClients.checkService(this@HubClients.accountsClient)
            oauthClient = hubClient.getOAuthClient()
            accountsClientForApi = hubClientForRemoteApi.getAccountsClient(ringSettings.serviceId, ringSettings.secret, *JB_APPS)
        }
    }

    /**
     * Runs the same checks as connect() but stops at the first failure. It reads clients that only
     * connect() assigns, so connect() must have run first, or the lateinit access throws.
     */
    public fun testConnection(): ConnectionTestResult {
        return DnqUtils.getTransientStore().transactional {
            var result = this@HubClients.checkConnectionPreconditions()
            if (result == ConnectionTestResult.OK) {
                result = this@HubClients.checkNetworkConnectivity(this@HubClients.anonymousAccountsClient)
                if (result == ConnectionTestResult.OK) {
                    result = this@HubClients.checkService(this@HubClients.accountsClient)
                }

            }
            this@HubClients.connectionTestResult = result
            result
        }
    }

    private fun checkConnectionPreconditions(): ConnectionTestResult {
        // The hub.jetbrains.com check runs before the empty check and can be bypassed only by
        // setting jetbrains.youtrack.ring.jbsso to "true", in any case.
        if (!"true".equals(ConfigurationParameter.getParameter("jetbrains.youtrack.ring.jbsso"), ignoreCase = true)
                && this.looksLikeJbSso(ringSettings.url)) {
            return ConnectionTestResult.FORBIDDEN_URL
        } else {
            val url = ringSettings.url
            // Both null and "" give EMPTY_URL.
            return if ((if (url != null) url.length else 0) != 0) ConnectionTestResult.OK else ConnectionTestResult.EMPTY_URL
        }
    }

    private fun looksLikeJbSso(url: String?): Boolean {
        // Plain substring match, so the host name anywhere in the URL counts.
        return url != null && (if (url.length > 0) url.contains("hub.jetbrains.com") else false)
    }

    /**
     * Uses the anonymous client, so only reachability is judged here. Exceptions become a failed
     * result carrying their message instead of propagating.
     */
    private fun checkNetworkConnectivity(client: BaseAccountsClient): ConnectionTestResult {
        try {
            val result = client.checkServiceCredentials()
            if (result.getStatus() !== ServiceCredentialsValidationResult.Status.OK) {
                return when (result.getStatus()) {
                    ServiceCredentialsValidationResult.Status.EMPTY_URL -> ConnectionTestResult.EMPTY_URL
                    ServiceCredentialsValidationResult.Status.MALFORMED_URL -> ConnectionTestResult.MALFORMED_URL
                    ServiceCredentialsValidationResult.Status.UNKNOWN_HOST -> ConnectionTestResult.UNKNOWN_HOST
                    ServiceCredentialsValidationResult.Status.CANT_CONNECT -> ConnectionTestResult.CANT_CONNECT
                    ServiceCredentialsValidationResult.Status.TIMEOUT -> ConnectionTestResult.TIMEOUT
                    ServiceCredentialsValidationResult.Status.WRONG_URL -> ConnectionTestResult.WRONG_URL
                    // the server was reached; missing credentials are checked separately
                    ServiceCredentialsValidationResult.Status.SERVICE_CREDENTIALS_UNDEFINED -> ConnectionTestResult.OK
                    else -> ConnectionTestResult(false, result.getStatus().getMessage())
                }
            }
        }
        catch (e: Exception) {
            return ConnectionTestResult(false, e.message)
        }

        return ConnectionTestResult.OK
    }

    /**
     * Uses the client built with service id and secret, so credential problems show up here. Both
     * undefined credentials and an unregistered service map to SERVICE_NOT_REGISTERED.
     */
    private fun checkService(client: BaseAccountsClient): ConnectionTestResult {
        try {
            val result = client.checkServiceCredentials()
            if (result.getStatus() !== ServiceCredentialsValidationResult.Status.OK) {
                logger.info("${result.getStatus().getMessage()}: ${result.getMessage()}")
                return when (result.getStatus()) {
                    ServiceCredentialsValidationResult.Status.SERVICE_CREDENTIALS_UNDEFINED, ServiceCredentialsValidationResult.Status.SERVICE_NOT_REGISTERED -> ConnectionTestResult.SERVICE_NOT_REGISTERED
                    ServiceCredentialsValidationResult.Status.SERVICE_WRONG_SECRET -> ConnectionTestResult.SERVICE_WRONG_SECRET
                    ServiceCredentialsValidationResult.Status.SERVICE_NOT_VERIFIED -> ConnectionTestResult.SERVICE_NOT_TRUSTED
                    else -> ConnectionTestResult(false, result.getStatus().getMessage())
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
         * Passed as varargs to every credentialed accounts client.
         */
        private val JB_APPS = arrayOf("YouTrack", "Upsource", "TeamCity", "Notifications", "VCS Hosting")
    }
}
