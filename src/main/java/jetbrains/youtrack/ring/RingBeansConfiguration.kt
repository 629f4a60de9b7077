package jetbrains.youtrack.ring

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import jetbrains.charisma.service.userService
import jetbrains.exodus.database.TransientEntity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.ring.RingAPI
import jetbrains.youtrack.ring.client.HubRemoteApiFactory
import jetbrains.youtrack.ring.client.RemoteApiStatus
import jetbrains.youtrack.ring.persistence.XdRingSettings
import org.springframework.beans.factory.config.ConfigurableBeanFactory
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Lazy
import org.springframework.context.annotation.Scope

/**
 * Beans of the module that no annotated class provides.
 */
@Configuration(proxyBeanMethods = false)
class RingBeansConfiguration {
    /**
     * The host sets permissionListeners on it before it asks for ringApi.
     */
    @Bean
    fun hubRemoteApiFactory() = HubRemoteApiFactory()

    /**
     * Created on the first lookup, which the host's initHubIntegration makes; a failed creation is
     * retried on the next lookup.
     */
    @Bean
    @Lazy
    fun ringApi(hubRemoteApiFactory: HubRemoteApiFactory): RingAPI = hubRemoteApiFactory.createRemoteApi()

    @Bean
    fun hubApiStatus() = AtomicReference(RemoteApiStatus.INITIALIZING)

    @Bean
    fun receivedHubEventsCounter() = AtomicInteger()

    @Bean
    fun processedHubEventsCounter() = AtomicInteger()

    @Bean
    fun failedHubEventsCounter() = AtomicInteger()

    @Bean
    fun ignoredHubEventsCounter() = AtomicInteger()

    @Bean
    fun mergeMarkers() = ConcurrentHashMap<Any, String>()

    /**
     * Hub events are applied on behalf of root. Read from the store on every lookup.
     */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    fun hubEventSyncUser(): TransientEntity = DnqUtils.getTransientStore().transactional { userService.root as TransientEntity }

    /**
     * The single settings entity, read (or created) on every lookup.
     */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    fun ringSettings(): XdRingSettings = DnqUtils.getTransientStore().transactional { XdRingSettings.getOrCreate() }
}
