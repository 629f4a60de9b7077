/*
 * Exposes shared Spring beans for Hub event syncing as top-level properties. Each getter looks its
 * bean up by name through ServiceLocator on every access and casts it. The AtomicInteger counters
 * are shared through the container, and the sync user is re-wrapped on each read.
 */
package jetbrains.youtrack.ring.events

import java.util.concurrent.atomic.AtomicInteger
import jetbrains.exodus.database.TransientEntity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

val hubRemoteApiSyncService: HubRemoteApiSyncService get() = ServiceLocator.getBean("hubRemoteApiSyncService") as HubRemoteApiSyncService

val receivedHubEventsCounter: AtomicInteger get() = ServiceLocator.getBean("receivedHubEventsCounter") as AtomicInteger
val processedHubEventsCounter: AtomicInteger get() = ServiceLocator.getBean("processedHubEventsCounter") as AtomicInteger
val failedHubEventsCounter: AtomicInteger get() = ServiceLocator.getBean("failedHubEventsCounter") as AtomicInteger
val ignoredHubEventsCounter: AtomicInteger get() = ServiceLocator.getBean("ignoredHubEventsCounter") as AtomicInteger

/**
 * The bean is stored as a raw TransientEntity, so toXd wraps it into an XdUser on every access.
 */
val hubEventSyncUser: XdUser get() = (ServiceLocator.getBean("hubEventSyncUser") as TransientEntity).toXd()
