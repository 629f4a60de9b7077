/*
 * Top-level getters that fetch named Spring beans through ServiceLocator on every access and cast
 * them.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.springframework.configuration.runtime.ServiceLocator

val ringSettings get() = ServiceLocator.getBean("ringSettings") as XdRingSettings
val persistentLog get() = ServiceLocator.getBean("persistentHubIntegrationLog") as PersistentHubIntegrationLog
