/*
 * Wraps the clients held by the Hub client factory. login runs an OAuth2 resource-owner password
 * flow using the service id and secret from ring settings, and the properties hand out the
 * factory's accounts clients. Each call reads hubClientFactory.clients again and throws if it is
 * null.
 */
package jetbrains.youtrack.ring.client

import jetbrains.charisma.authentication.LoginContext
import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.jetpass.client.oauth2.token.OAuth2ResourceOwnerFlow
import jetbrains.youtrack.ring.persistence.ringSettings

import org.springframework.stereotype.Service

/**
 * Use this to login or operate account in HUB
 */
@Service("hubClient")
class AuthClientWrapper {

    fun login(context: LoginContext): String? {
        // The result is the user of the issued token, which may be null.
        return buildOwnerFlow(context.login, context.password).token.user
    }

    private fun buildOwnerFlow(login: String, password: String): OAuth2ResourceOwnerFlow {
        val ownerFlowBuilder = hubClientFactory.clients!!.oauthClient.resourceOwnerFlow()
        ownerFlowBuilder.clientId(ringSettings.serviceId)
        // The service id is used as both the client id and the requested scope.
        ownerFlowBuilder.addScope(ringSettings.serviceId)
        ownerFlowBuilder.clientSecret(ringSettings.secret)
        ownerFlowBuilder.username(login)
        ownerFlowBuilder.password(password)
        return ownerFlowBuilder.build()
    }

    val accountsClient: BaseAccountsClient
        get() = hubClientFactory.clients!!.accountsClient

    val anonymousAccountsClient: BaseAccountsClient
        get() = hubClientFactory.clients!!.anonymousAccountsClient

    /**
     * Maps to the factory's accountsClientForApi.
     */
    val accountsClientWithLongTimeouts: BaseAccountsClient
        get() = hubClientFactory.clients!!.accountsClientForApi
}
