package jetbrains.youtrack.ring.export

import jetbrains.jetpass.client.accounts.AuthModuleClient
import jetbrains.jetpass.rest.dto.AuthmoduleJSON

/**
 * Finds Hub's Jira auth module, which Jira user details refer to, or creates it. The module is
 * looked up once and then kept.
 */
class JiraProviderFactory {
    @Volatile
    private var provider: AuthmoduleJSON? = null

    @Synchronized
    fun getOrCreate(client: AuthModuleClient): AuthmoduleJSON = provider
            ?: (client.getAuthModulePage(AuthModuleClient.filter().query("type: $JIRA"), null).authmodules.firstOrNull()
                    ?: client.createAuthModule(AuthmoduleJSON().apply { type = JIRA; name = JIRA }, null)).also { provider = it }

    companion object {
        private const val JIRA = "Jira"
    }
}
