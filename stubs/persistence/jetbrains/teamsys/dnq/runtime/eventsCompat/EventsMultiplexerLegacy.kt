// Stand-in for the persistence library's per-entity listener registry; flush calls the adapters' updatedSync.
package jetbrains.teamsys.dnq.runtime.eventsCompat

import jetbrains.exodus.database.MemoryStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter

class EventsMultiplexerLegacy private constructor() {
    fun addListener(e: Entity, l: EntityAdapter<*>) = MemoryStore.addEntityListener(e, l)

    companion object {
        private val instance = EventsMultiplexerLegacy()

        @JvmStatic
        fun getInstance(): EventsMultiplexerLegacy? = instance

        @JvmStatic
        fun removeListenerSafe(e: Entity, l: EntityAdapter<*>) = MemoryStore.removeEntityListener(e, l)
    }
}
