// Stand-in for the persistence library's raw entity API.
package jetbrains.exodus.entitystore

import jetbrains.exodus.env.Environment

interface Entity {
    val type: String
    val id: EntityId
    fun delete()
}

interface EntityId

interface EntityIterable : Iterable<Entity>

internal fun entityIterable(source: () -> Iterable<Entity>): EntityIterable =
    object : EntityIterable { override fun iterator() = source().iterator() }

/** Per-entity listener, registered through EventsMultiplexerLegacy. */
abstract class EntityAdapter<T : Entity> {
    open fun updatedSync(old: T, current: T) {}
}

class PersistentEntityStore internal constructor() {
    val environment = Environment()
}
