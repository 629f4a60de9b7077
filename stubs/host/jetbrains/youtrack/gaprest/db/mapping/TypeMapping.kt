// Stand-in for the host's mapping of database entities to REST entities.
package jetbrains.youtrack.gaprest.db.mapping

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity

interface TypeMapping {
    val allTypes: List<Class<out DatabaseEntity>>
    val superType: Pair<Class<out Any>, Class<out DatabaseEntity>>
    fun wrap(it: Entity): DatabaseEntity
}
