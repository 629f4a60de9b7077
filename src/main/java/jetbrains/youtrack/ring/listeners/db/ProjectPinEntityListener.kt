/*
 * Forwards each project pin's creation, change and removal to Hub's pinned-projects adapter, and
 * updates pass only the current pin. The class is open, so subclasses may override these hooks.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.youtrack.persistent.XdProjectPin
import jetbrains.youtrack.ring.export.hubAdapterFactory

open class ProjectPinEntityListener : HubReplicatingXdEntityAdapter<XdProjectPin>() {
    override fun added(added: XdProjectPin) {
        hubAdapterFactory.pinnedProjectsAdapter.add(added)
    }

    override fun updated(old: XdProjectPin, current: XdProjectPin) {
        hubAdapterFactory.pinnedProjectsAdapter.update(current)
    }

    override fun removed(removed: XdProjectPin) {
        hubAdapterFactory.pinnedProjectsAdapter.remove(removed)
    }
}
