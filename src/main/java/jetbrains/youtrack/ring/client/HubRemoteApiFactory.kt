/*
 * Builds the RingAPI used to talk to Hub. createRemoteApi constructs an inner Api inside a
 * transient-store transaction, and Api's constructor runs invalidateAllCaches. That method takes
 * clients from hubClientFactory, creates a RemoteAPI over them, resyncs it, wraps its permission
 * cache, and registers event listeners on nine DAOs plus permissionListeners. The shared
 * hubApiStatus is updated at each stage. Every RingAPI getter then forwards to the stored
 * delegate, so it reads whatever the most recent successful assignment set.
 */
package jetbrains.youtrack.ring.client

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.jetpass.client.resource.RequestValidator
import jetbrains.jetpass.dao.api.MutableDAO
import jetbrains.jetpass.dao.api.permissionCache.PermissionCacheListener
import jetbrains.jetpass.dao.remote.api.RemoteAPI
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.ring.RingAPI
import jetbrains.youtrack.ring.cache.HubPermissionQueryCache
import jetbrains.youtrack.ring.listeners.hub.FilteringHubEventListener
import jetbrains.youtrack.ring.listeners.hub.KeyStoreHubEventListener
import jetbrains.youtrack.ring.listeners.hub.ProjectHubEventListener
import jetbrains.youtrack.ring.listeners.hub.ResourceHubEventListener
import jetbrains.youtrack.ring.listeners.hub.RoleHubEventListener
import jetbrains.youtrack.ring.listeners.hub.ServiceHubEventListener
import jetbrains.youtrack.ring.listeners.hub.SettingsHubEventListener
import jetbrains.youtrack.ring.listeners.hub.TrustedCertificateHubEventListener
import jetbrains.youtrack.ring.listeners.hub.UserGroupHubEventListener
import jetbrains.youtrack.ring.listeners.hub.UserHubEventListener

import mu.KLogging

class HubRemoteApiFactory {
  companion object : KLogging()

  /**
   * Read only inside invalidateAllCaches, so it must be assigned before createRemoteApi runs. A
   * later change reaches a permission cache only on the next invalidateAllCaches call.
   */
  var permissionListeners: List<PermissionCacheListener> = emptyList()

  fun createRemoteApi(): RingAPI {
    return DnqUtils.getTransientStore().transactional {
      try {
        Api()
      } catch (e: RuntimeException) {
        // When invalidateAllCaches throws, its finally block has already written a stage status
        // such as INCOMPATIBLE_SERVER_DETECTED; this overwrites it with FAILED_TO_START.
        // Throwables that are not RuntimeException keep the status from the finally block.
        hubApiStatus.set(RemoteApiStatus.FAILED_TO_START)
        throw e
      }
    }
  }

  inner class Api : RingAPI {
    /**
     * Running setup on construction means a returned Api already has delegate and
     * permissionQueryCache assigned.
     */
    init {
      invalidateAllCaches()
    }

    /**
     * Volatile so that other threads calling the getters see a delegate replaced by a later
     * invalidateAllCaches call.
     */
    @Volatile
    private lateinit var delegate: RemoteAPI
    @Volatile
    private lateinit var permissionQueryCache: HubPermissionQueryCache

    override fun invalidateAllCaches() {
      logger.debug("Hub remove api client init started")
      // Holds the status to report if initialization stops at the current step
      var status = hubApiStatus.get()
      hubApiStatus.set(RemoteApiStatus.INITIALIZING)
      try {
        val clients = hubClientFactory.clients
        // A missing client set and a failed connection test are treated the same and both report
        // FAILED_TO_START.
        if (clients == null || !clients.connectionTestResult.isSuccessful) {
          status = RemoteApiStatus.FAILED_TO_START
          throw IllegalStateException("Cannot create Hub remote API client: no suitable Hub client found")
        }
        // From here on, any failure in creation, resync or listener setup is reported as an
        // incompatible server rather than a start failure.
        status = RemoteApiStatus.INCOMPATIBLE_SERVER_DETECTED

        val newApi = RemoteAPI.create(clients.accountsClientForApi)
        logger.info("Syncing Hub events...")
        // Assigned before resyncAll, so if the resync throws, the getters already point at the new
        // API.
        delegate = newApi
        newApi.resyncAll()

        // delegate is newApi at this point, so the wrapper covers the cache the permission
        // listeners are added to below.
        permissionQueryCache = HubPermissionQueryCache(delegate.permissionCache)

        logger.debug("Setting up Hub event listeners...")

        addListener(newApi.serviceDAO, ServiceHubEventListener())
        addListener(newApi.userGroupDAO, UserGroupHubEventListener())
        addListener(newApi.userDAO, UserHubEventListener())
        addListener(newApi.resourceDAO, ResourceHubEventListener())
        addListener(newApi.projectDAO, ProjectHubEventListener())
        addListener(newApi.roleDAO, RoleHubEventListener())
        addListener(newApi.settingsDAO, SettingsHubEventListener())
        addListener(newApi.keyStoreDAO, KeyStoreHubEventListener())
        addListener(newApi.certificateDAO, TrustedCertificateHubEventListener())
        // Each call to invalidateAllCaches adds the same listeners to the new API's cache.
        permissionListeners.forEach { l -> newApi.permissionCache.addListener(l) }

        status = RemoteApiStatus.UP_AND_RUNNING
        logger.info("Hub event listeners up and running")
      } finally {
        // Writes whichever stage was last reached. For example, an exception from resyncAll leaves
        // INCOMPATIBLE_SERVER_DETECTED.
        hubApiStatus.set(status)
      }
    }

    // A listener whose start fails is still registered
    private fun <T : IdItem> addListener(dao: MutableDAO<T>, listener: FilteringHubEventListener<T>) {
      // Exceptions from beforeStart are logged and swallowed, so one failing listener does not
      // abort setup of the others.
      try {
        listener.beforeStart()
      } catch (e: Exception) {
        logger.warn("Hub event listener failed to start", e)
      }
      dao.addListener(listener)
    }

    override val eventDAO: RemoteEventDAO get() = delegate.eventDAO
    override val serviceDAO: RemoteServiceDAO get() = delegate.serviceDAO
    override val resourceDAO: RemoteResourceDAO get() = delegate.resourceDAO
    override val projectRoleDAO: RemoteProjectRoleDAO get() = delegate.projectRoleDAO
    override val permissionDAO: RemotePermissionDAO get() = delegate.permissionDAO
    override val roleDAO: RemoteRoleDAO get() = delegate.roleDAO
    override val userDAO: RemoteUserDAO get() = delegate.userDAO
    override val projectDAO: RemoteProjectDAO get() = delegate.projectDAO
    override val userGroupDAO: RemoteUserGroupDAO get() = delegate.userGroupDAO
    override val userDetailsDAO: RemoteUserDetailsDAO get() = delegate.userDetailsDAO
    override val authModuleDAO: RemoteAuthModuleDAO get() = delegate.authModuleDAO
    override val settingsDAO: RemoteSettingsDAO get() = delegate.settingsDAO
    override val keyStoreDAO: RemoteKeyStoreDAO get() = delegate.keyStoreDAO
    override val certificateDAO: RemoteCertificateDAO get() = delegate.certificateDAO
    override val metricsDAO: RemoteMetricsDAO get() = delegate.metricsDAO
    override val widgetDAO: RemoteWidgetDAO get() = delegate.widgetDAO
    /**
     * Returns the wrapper built during initialization, not the delegate's raw permission cache.
     */
    override fun getPermissionCache(): HubPermissionQueryCache = permissionQueryCache
    override val projectTeamDAO: RemoteProjectTeamDAO
      get() = delegate.projectTeamDAO
    override val dashboardDAO: RemoteDashboardDAO
      get() = delegate.dashboardDAO

    override fun syncNow() {
      delegate.syncNow()
    }

    /**
     * Comes from the current delegate, so a runnable obtained before a reinitialization still
     * refers to the old API.
     */
    override fun getEventSyncChecker(): Runnable = delegate.syncChecker

    /**
     * Reads hubClient directly instead of the delegate, so it does not depend on
     * invalidateAllCaches having succeeded.
     */
    fun getRingClient(): BaseAccountsClient = hubClient.accountsClient

    override fun getRequestValidator(): RequestValidator = delegate.requestValidator
  }
}
