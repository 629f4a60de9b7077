/*
 * Gives top-level accessors for Spring beans looked up by name through ServiceLocator, and each
 * property getter and function repeats the lookup on every call instead of keeping the bean. The
 * cast throws ClassCastException if the named bean has another type.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.export.IncrementalExporter
import jetbrains.youtrack.ring.sync.service.RingService

/**
 * A getter property, so each read does a fresh lookup.
 */
val youtrackService: RingService get() = ServiceLocator.getBean("youTrackService") as RingService

fun getYoutrackMobileService(): RingService = ServiceLocator.getBean("youTrackMobileService") as RingService

fun getSlackIntegrationService(): RingService = ServiceLocator.getBean("slackIntegrationService") as RingService

val hubService: RingService get() = ServiceLocator.getBean("hubService") as RingService

fun getIncrementalHubExporter(): IncrementalExporter = ServiceLocator.getBean("incrementalExporter") as IncrementalExporter

val hubUserResolver: RingUserResolver get() = ServiceLocator.getBean("ringUserResolver") as RingUserResolver

val hubUuidCache: HubUuidCache get() = ServiceLocator.getBean("hubUuidCache") as HubUuidCache

val hubImportSynchronizer: HubImportSynchronizer
    get() = ServiceLocator.getBean("hubImportSynchronizer") as HubImportSynchronizer
