package jetbrains.youtrack.ring.persistence

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Resolved on each call; a bean of another type fails the cast.
 */
fun getRingSettings() = ServiceLocator.getBean("ringSettings") as XdRingSettings
fun getPersistentLog() = ServiceLocator.getBean("persistentHubIntegrationLog") as PersistentHubIntegrationLog
