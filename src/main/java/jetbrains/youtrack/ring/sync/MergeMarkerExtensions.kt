/*
 * Stores, reads and clears a merge action per entity in the shared mergeMarkers map. Only the
 * exact strings MERGE and DELETE count as merge or delete.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.youtrack.ring.mergeMarkers
import kotlinx.dnq.XdEntity

fun XdEntity.setMergeMarker(type: String) {
    mergeMarkers.put(this, type)
}
fun XdEntity.getMergeMarker(): String? = mergeMarkers[this]
fun XdEntity.clearMergeMarker() {
    mergeMarkers.remove(this)
}

fun XdEntity.shouldBeMerged() = mergeMarkers[this] == "MERGE"
fun XdEntity.shouldBeDeleted() = mergeMarkers[this] == "DELETE"
