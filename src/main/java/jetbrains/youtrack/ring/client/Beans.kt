/*
 * Top-level accessors that look up a Spring bean by name on every read and cast it, so a missing
 * bean or wrong type fails at the point of access.
 */
package jetbrains.youtrack.ring.client

import java.util.concurrent.atomic.AtomicReference

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.RingAPI

val hubClientFactory: HubClientFactory get() = ServiceLocator.getBean("hubClientFactory") as HubClientFactory

val ringApi: RingAPI get() = ServiceLocator.getBean("ringApi") as RingAPI

/**
 * The generic type argument is not checked at runtime by this cast.
 */
val hubApiStatus: AtomicReference<RemoteApiStatus> get() = ServiceLocator.getBean("hubApiStatus") as AtomicReference<RemoteApiStatus>

val hubClient: AuthClientWrapper get() = ServiceLocator.getBean("hubClient") as AuthClientWrapper
