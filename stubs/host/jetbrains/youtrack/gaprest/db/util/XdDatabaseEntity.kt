// Stand-in for the host's REST entity over an Xd entity.
package jetbrains.youtrack.gaprest.db.util

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.xodus.lang.get
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity

abstract class XdDatabaseEntity : DatabaseEntity() {
    abstract val xdEntity: XdEntity
    private var wrapped: Entity? = null
    var entity: Entity
        get() = wrapped ?: xdEntity.entity
        set(value) { wrapped = value }

    override fun read(name: String): Any? = entity[name]
    override fun write(name: String, value: Any?) = PrimitiveAssociationSemantics.set(entity, name, value as Comparable<*>?)
}
