/*
 * Top-level properties that return fixed identifier strings, or look up beans by name through
 * ServiceLocator on every access and cast each one to its expected type; nothing is cached here.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.RingTeamApi

val hubGlobalProjectUuid: String
  get () {
    return "0"
  }

val hubServiceUuid: String
  get () {
    return "0-0-0-0-0"
  }

val hubRootRestorer: HubRootRestorer
  get () {
    return ServiceLocator.getBean("hubRootRestorer") as HubRootRestorer
  }

val hubSecurity: HubSecurityImpl
  get () {
    return ServiceLocator.getBean("ringSecurity") as HubSecurityImpl
  }

val ringTeamApi: RingTeamApi
  get () {
    return ServiceLocator.getBean("ringTeamApi") as RingTeamApi
  }
