/*
 * Typed accessors that fetch named beans from ServiceLocator and cast them. The two properties
 * repeat the lookup on every read, and a cast fails if the named bean has another type.
 */
package jetbrains.youtrack.ring.listeners

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.HubProjectTeamListener

val bundleRestClient: BundleRestClient get() = ServiceLocator.getBean("bundleRestClient") as BundleRestClient

fun getDbListenersInstaller(): DbListenersInstaller = ServiceLocator.getBean("dbListenersInstaller") as DbListenersInstaller

val teamToAssigneeListener: HubProjectTeamListener get() = ServiceLocator.getBean("teamToAssigneeListener") as HubProjectTeamListener
