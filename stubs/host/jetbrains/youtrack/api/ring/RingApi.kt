// Stand-in for the host's Hub integration API (jetbrains.youtrack.api.ring) that the module implements.
@file:Suppress("INAPPLICABLE_JVM_NAME")

package jetbrains.youtrack.api.ring

import com.intellij.hub.auth.oauth2.token.AccessToken
import javax.ws.rs.client.ClientRequestContext
import javax.ws.rs.client.ClientResponseContext
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.client.resource.RequestValidator
import jetbrains.jetpass.dao.remote.api.RemoteServiceDAO
import jetbrains.jetpass.dao.remote.api.authority.RemoteAuthModuleDAO
import jetbrains.jetpass.dao.remote.api.authority.RemoteProjectTeamDAO
import jetbrains.jetpass.dao.remote.api.authority.RemoteUserDAO
import jetbrains.jetpass.dao.remote.api.authority.RemoteUserDetailsDAO
import jetbrains.jetpass.dao.remote.api.authority.RemoteUserGroupDAO
import jetbrains.jetpass.dao.remote.api.dashboard.RemoteDashboardDAO
import jetbrains.jetpass.dao.remote.api.event.RemoteEventDAO
import jetbrains.jetpass.dao.remote.api.metrics.RemoteMetricsDAO
import jetbrains.jetpass.dao.remote.api.security.RemotePermissionDAO
import jetbrains.jetpass.dao.remote.api.security.RemoteProjectDAO
import jetbrains.jetpass.dao.remote.api.security.RemoteProjectRoleDAO
import jetbrains.jetpass.dao.remote.api.security.RemoteResourceDAO
import jetbrains.jetpass.dao.remote.api.security.RemoteRoleDAO
import jetbrains.jetpass.dao.remote.api.settings.RemoteSettingsDAO
import jetbrains.jetpass.dao.remote.api.ssl.RemoteCertificateDAO
import jetbrains.jetpass.dao.remote.api.ssl.RemoteKeyStoreDAO
import jetbrains.jetpass.dao.remote.api.widget.RemoteWidgetDAO
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent

interface RingAPI {
    fun invalidateAllCaches()
    val eventDAO: RemoteEventDAO
    val serviceDAO: RemoteServiceDAO
    val resourceDAO: RemoteResourceDAO
    val projectRoleDAO: RemoteProjectRoleDAO
    val permissionDAO: RemotePermissionDAO
    val roleDAO: RemoteRoleDAO
    val userDAO: RemoteUserDAO
    val projectDAO: RemoteProjectDAO
    val userGroupDAO: RemoteUserGroupDAO
    val userDetailsDAO: RemoteUserDetailsDAO
    val authModuleDAO: RemoteAuthModuleDAO
    val settingsDAO: RemoteSettingsDAO
    val keyStoreDAO: RemoteKeyStoreDAO
    val certificateDAO: RemoteCertificateDAO
    val metricsDAO: RemoteMetricsDAO
    val widgetDAO: RemoteWidgetDAO
    val projectTeamDAO: RemoteProjectTeamDAO
    val dashboardDAO: RemoteDashboardDAO
    fun getPermissionCache(): RingPermissionCache
    fun syncNow()
    fun getEventSyncChecker(): Runnable
    fun getRequestValidator(): RequestValidator

    // Callers use both forms; the second form of each gets its own JVM name.
    val permissionCache: RingPermissionCache @JvmName("permissionCacheValue") get() = getPermissionCache()
    val requestValidator: RequestValidator @JvmName("requestValidatorValue") get() = getRequestValidator()
}

/** What the host asks of Hub's permission cache (the module's HubPermissionQueryCache implements it). */
interface RingPermissionCache {
    fun user(userId: String): UserQuery
    fun user(userId: String, b: Boolean): UserQuery
    fun init()

    interface UserQuery {
        fun withPermission(permissionId: String): AccessQuery
        fun withRole(roleId: String): AccessQuery
    }

    interface AccessQuery {
        val accessibleProjects: Set<String>
        val accessibleProjectsUnordered: Set<String>
        fun canAccess(): Boolean
        fun toProject(projectId: String): ProjectQuery
    }

    interface ProjectQuery {
        fun canAccess(): Boolean
    }
}

interface RingTeamApi {
    fun isTeamMember(user: Entity, project: Entity): Boolean
    fun resolveTeam(uuid: String): Entity
    fun getProjectTeam(project: Entity): Entity?
    fun getProjectTeamAsQuery(project: Entity): Iterable<Entity>
    fun excludeTeamGroups(groups: Iterable<Entity>): Iterable<Entity>
}

interface HubClientFilter {
    fun handleRequest(request: ClientRequestContext) {}
    fun handleResponse(request: ClientRequestContext, response: ClientResponseContext) {}
}

interface HubExportResult {
    val message: String
    val exception: Exception?
    val hubMessage: String?
    fun hasError(): Boolean
    fun getHubUuid(): Any?
    val hubUuid: String? @JvmName("hubUuidValue") get() = getHubUuid() as String?
}

interface HubAuthenticationClient {
    fun doClientLogin(template: TemplateComponent, redirectUri: String, login: String, password: String)
    fun loginAsHubService(): AccessToken
}

interface HubUuidResolver {
    fun resolveProjectByResourceUuid(uuid: String): Entity?
    fun resolveUserByAuthHeader(header: String?): Entity?
    fun findUsersByVcsUsername(name: String): List<Entity>
    fun resolveUser(uuid: String): Entity?
    fun resolveGroup(uuid: String): Entity?
    fun resolveRole(hubUuid: String): Entity
}

interface RingImporter {
    fun importUser(user: Entity): Entity
    fun importRole(role: Entity): Entity
    fun importGroup(group: Entity): Entity
    fun importProject(project: Entity): Entity
    fun importGroup(group: Entity, project: Entity, role: Entity): Entity
    fun importTeam(group: Entity, project: Entity, role: Entity): Entity

    class ExportFailedException(val result: HubExportResult) : RuntimeException(result.message, result.exception)
}

interface RingServiceDiscovery {
    fun allByType(name: String): Iterable<Service>
    fun firstByType(name: String): Service?
}

interface HubProjectTeamListener {
    fun hubTeamCreated(team: Entity)
}
