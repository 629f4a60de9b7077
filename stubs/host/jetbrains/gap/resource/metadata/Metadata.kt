// Stand-in for the host REST framework's property metadata and delegates of REST entities.
package jetbrains.gap.resource.metadata

import javax.ws.rs.BadRequestException
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KProperty
import org.joda.time.ReadableInstant

class PropertyMetaData(val name: String, val type: Class<*>?)

abstract class PropertyDelegate<T>(val meta: PropertyMetaData) {
    abstract operator fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): T
    open operator fun setValue(thisRef: DatabaseEntity, property: KProperty<*>, value: T): Unit = write(thisRef, value)
    /** Writes a value posted over REST. */
    open fun write(thisRef: DatabaseEntity, value: Any?): Unit = throw BadRequestException("${meta.name} is read-only")
}

/** A delegate stored in the backing entity's property of the same name. */
class StoredProperty<T>(name: String, private val convert: (Any?) -> T) : PropertyDelegate<T>(PropertyMetaData(name, null)) {
    override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>) = convert(thisRef.read(meta.name))
    override fun write(thisRef: DatabaseEntity, value: Any?) = thisRef.write(meta.name, value)
}

class StoredPropertyProvider<T>(private val convert: (Any?) -> T) {
    operator fun provideDelegate(thisRef: DatabaseEntity, property: KProperty<*>) = StoredProperty(property.name, convert)
}

fun string() = StoredPropertyProvider { it?.toString() }

fun long() = StoredPropertyProvider { (it as? Number)?.toLong() ?: (it as? ReadableInstant)?.millis ?: 0L }

fun <T> readOnlyDelegate(getter: () -> T) = object : PropertyDelegate<T>(PropertyMetaData("", null)) {
    override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>) = getter()
}
