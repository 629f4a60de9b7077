/*
 * Exposes the hub integration job runner and the redirect URI registry as top-level properties.
 * Each read looks the bean up by name from the Spring service locator.
 */
package jetbrains.youtrack.ring.rest

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.ring.maintenance.HubIntegrationJobRunner
import jetbrains.youtrack.ring.sync.RedirectUriRegistry

val hubIntegrationJobRunner: HubIntegrationJobRunner
    get() = ServiceLocator.getBean("hubIntegrationJobRunner") as HubIntegrationJobRunner

val redirectUriRegistry: RedirectUriRegistry
    get() = ServiceLocator.getBean("redirectUriRegistry") as RedirectUriRegistry
