/*
 * Collects the Hub authentication details for a user. A login-and-password detail always comes
 * first. It is followed by one Jira detail for each JiraUserData record linked to the user. The
 * Jira auth module is obtained through a per-instance JiraProviderFactory and shared by every Jira
 * detail the call returns.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.query.LinkEqual
import jetbrains.jetpass.auth.module.core.rest.client.json.LoginuserdetailsJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.ShapasswordJSON
import jetbrains.jetpass.auth.module.jira.rest.client.json.JiradetailsJSON
import jetbrains.jetpass.rest.dto.AuthmoduleJSON
import jetbrains.jetpass.rest.dto.DetailsJSON
import jetbrains.jetpass.rest.dto.JabberJSON
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.xodus.lang.get
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.JiraProviderFactory
import mu.KLogging
import org.springframework.stereotype.Service

@Service
@LocalScoped
class UserDetailJsonBuilder {
    private val jiraProvider = JiraProviderFactory()

    fun getUserDetails(user: XdUser): Iterable<DetailsJSON> {
        val details = ArrayList<DetailsJSON>()
        details.add(getLoginUserDetailsJSON(user))
        // The auth module is fetched once per call, before the loop, even when the user has no
        // Jira records.
        val authModuleProvider: AuthmoduleJSON = jiraProvider.getOrCreate(hubClient.accountsClient.getAuthModuleClient())
        // The query returns every BaseUserData linked to this user, and the instanceOf check keeps
        // only the JiraUserData entries, so records of other subtypes add nothing.
        val userDataQuery = QueryOperations.query(null, "BaseUserData", LinkEqual("user", user.entity))
        for (userData in userDataQuery) {
            if (DnqUtils._instanceOf(userData, "JiraUserData")) {
                val json = JiradetailsJSON()
                // The Jira login is the string form of the record's "login" property.
                json.login = userData["login"].toString()
                json.authModule = authModuleProvider
                details.add(json)
            }
        }
        return details
    }

    fun getLoginUserDetailsJSON(user: XdUser): LoginuserdetailsJSON {
        return LoginuserdetailsJSON().also {
            it.setOriginService(null)
            it.setLogin(user.login)
            // toEmailJson is an extension scoped to the ExportUserHubDtoBuilder companion, so it
            // is reached through with.
            it.setEmail(with(ExportUserHubDtoBuilder) { user.toEmailJson() })
            it.setJabber(JabberJSON().also { it.setJabber(user.jabberAccountName) })
            // The user's stored password value is passed on as the hashed value, and no hashing
            // happens here.
            it.setPassword(ShapasswordJSON().also { it.setHashedValue(user.password) })
        }
    }

    companion object : KLogging()
}
