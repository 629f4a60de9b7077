// Stand-in for the persistence library's per-type entity listener, called by flush (MemoryStore.addListener).
package kotlinx.dnq.listener

import kotlinx.dnq.XdEntity

interface XdEntityListener<T : XdEntity> {
    fun addedSync(added: T) {}
    fun updatedSyncBeforeConstraints(old: T, current: T) {}
    fun updatedSync(old: T, current: T) {}
    fun removedSyncBeforeConstraints(removed: T) {}
    fun removedSync(removed: T) {}
}
