// Stand-in for the host's configuration: Hub integration switch and start, Hub URLs, application identity.
package jetbrains.youtrack.config

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.persistent.security
import jetbrains.exodus.env.Environment
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.ring.RingUrls
import jetbrains.youtrack.ring.client.HubClientFactory
import jetbrains.youtrack.ring.events.HubRemoteApiSyncService
import jetbrains.youtrack.ring.export.IncrementalExporter
import jetbrains.youtrack.ring.listeners.DbListenersInstaller
import jetbrains.youtrack.ring.persistence.XdRingBundleSettings
import jetbrains.youtrack.ring.persistence.XdRingSettings
import jetbrains.youtrack.ring.sync.service.RingService
import mu.KLogging

class RingConfig {
    private var clientsStarted = false
    private var listenersInstalled = false
    private var syncScheduled = false

    val isEnabled: Boolean get() = store.transactional { XdRingSettings.getOrCreate().enabled }

    /** Hub is embedded in a bundle installation unless the bundled Hub is disabled. */
    fun hasEmbeddedHub(): Boolean = store.transactional {
        XdRingBundleSettings.getOrCreate().let { "BUNDLE".equals(it.bundleInstallationType, true) && !it.embeddedHubDisabled }
    }

    /** Sets the module going; a second call redoes the steps, except the one-time client start, listeners and schedule. */
    fun initHubIntegration() {
        store.transactional {
            XdRingBundleSettings.getOrCreate().updateFromConfigurationProperties()
            XdRingSettings.getOrCreate().updateFromConfigurationProperties()
        }
        if (!isEnabled) return logger.info("Hub integration is disabled")
        try {
            val clients = bean<HubClientFactory>("hubClientFactory")
            if (!clientsStarted) store.transactional { clients.start() }.also { clientsStarted = true }
            for (name in listOf("youTrackService", "hubService", "youTrackMobileService", "slackIntegrationService")) {
                try {
                    store.transactional { bean<RingService>(name).let { if (it.isRegistered()) it.update() else it.register() } }
                } catch (e: Exception) {
                    logger.warn("Failed to register or update the Hub service $name", e)
                }
                // A service registered just now needs the clients rebuilt before the next step uses them.
                store.transactional { clients.testConnection() }
            }
            ServiceLocator.getBean("ringApi")
            bean<IncrementalExporter>("incrementalExporter").export()
            store.transactional { security.initCache() }
            if (!listenersInstalled) store.transactional { bean<DbListenersInstaller>("dbListenersInstaller").installEntityListeners() }.also { listenersInstalled = true }
        } finally {
            if (!syncScheduled) bean<HubRemoteApiSyncService>("hubRemoteApiSyncService").schedule().also { syncScheduled = true }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> bean(name: String) = ServiceLocator.getBean(name) as T
    private val store get() = DnqUtils.getTransientStore()

    companion object : KLogging()
}

val ringConfig: RingConfig get() = ServiceLocator.getBean("ringConfig") as RingConfig

val ringUrls: RingUrls get() = ServiceLocator.getBean("ringUrls") as RingUrls

object centralManager {
    val appicationVersion: String get() = ConfigurationParameter.getParameter("jetbrains.youtrack.version", "2024.1")
    val applicationName: String get() = ConfigurationParameter.getParameter("jetbrains.youtrack.name", "YouTrack")
}

val persistentDataEnvironment: Environment get() = DnqUtils.getTransientStore().persistentStore.environment
