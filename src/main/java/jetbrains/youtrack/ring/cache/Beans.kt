/*
 * Looks the cache bean up by name on each read, without keeping it.
 */
package jetbrains.youtrack.ring.cache

import jetbrains.springframework.configuration.runtime.ServiceLocator

val allProjectsCache: AllProjectsCache get() = ServiceLocator.getBean("allProjectsCache") as AllProjectsCache
