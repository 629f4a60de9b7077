// Stand-in for the host's registration of per-type entity listeners, plain form (the extension form is in LocalListenerExtensions.kt).
package jetbrains.charisma.main

import jetbrains.exodus.database.MemoryStore
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener

fun <T : XdEntity> addLocalListener(type: XdEntityType<T>, l: XdEntityListener<T>) = MemoryStore.addListener(type.entityType, l)

fun <T : XdEntity> removeLocalListener(type: XdEntityType<T>, l: XdEntityListener<T>) = MemoryStore.removeListener(type.entityType, l)

/** Listeners by entity type name; they hear the entities of that type that exist when they are added. */
object EventsMultiplexerProxy {
    fun addListener(entityType: String, l: EntityAdapter<*>) =
        QueryOperations.queryGetAll(entityType).forEach { EventsMultiplexerLegacy.getInstance()?.addListener(it, l) }

    fun removeListener(entityType: String, l: EntityAdapter<*>) =
        QueryOperations.queryGetAll(entityType).forEach { EventsMultiplexerLegacy.removeListenerSafe(it, l) }
}

fun getEventsMultiplexerProxy() = EventsMultiplexerProxy
