// Stand-in for the host's REST entities backed by the database.
package jetbrains.youtrack.gaprest.db

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.PostedEntity
import jetbrains.youtrack.gaprest.RestJson
import kotlin.reflect.KClass

open class DatabaseEntity : Entity {
    open fun read(name: String): Any? = null
    open fun write(name: String, value: Any?): Unit = throw UnsupportedOperationException(name)

    /** Applies the fields posted over REST. */
    open fun updateFrom(that: Entity) {
        (that as? PostedEntity)?.fields?.forEach { (k, v) -> RestJson.set(this, k, v) }
    }
}

object XodusDatabase {
    fun wrap(type: KClass<*>, entity: jetbrains.exodus.entitystore.Entity): Any =
        type.java.getDeclaredConstructor().newInstance().also { (it as jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity).entity = entity }
}
