/*
 * Handles hub resource events for the local projects whose hubUuid equals the event's target.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.Resource
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.hubUuidCache

import kotlinx.dnq.query.toList

class ResourceHubEventListener : FilteringHubEventListener<Resource>(false) {
  override fun handleRemoved(event: Event) {
    XdProject.all().toList().filter { event.targetId == it.hubUuid }.forEach { project ->
      if (project.hubUuid == null) {

      }
    }
  }

  override fun handleUpdated(event: Event) {
    XdProject.all().toList().filter { event.targetId == it.hubUuid }.forEach { project ->
      hubUuidCache.recalculate()
    }
    // Flushes even when no project matched.
    flush()
  }
}
