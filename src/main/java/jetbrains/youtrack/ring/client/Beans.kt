package jetbrains.youtrack.ring.client

import java.util.concurrent.atomic.AtomicReference

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.RingAPI

/**
 * Looked up on every call; a bean of another type fails with ClassCastException.
 */
fun getHubClientFactory(): HubClientFactory = ServiceLocator.getBean("hubClientFactory") as HubClientFactory

fun getRingApi(): RingAPI = ServiceLocator.getBean("ringApi") as RingAPI

/**
 * Unchecked cast: the generic type is not verified at runtime.
 */
fun getHubApiStatus(): AtomicReference<RemoteApiStatus> = ServiceLocator.getBean("hubApiStatus") as AtomicReference<RemoteApiStatus>

fun getHubClient(): AuthClientWrapper = ServiceLocator.getBean("hubClient") as AuthClientWrapper
