// Stand-in for the persistence library's property and link delegates, reading and writing the entity by name.
package kotlinx.dnq

import jetbrains.exodus.database.MemEntity
import jetbrains.exodus.database.MemoryStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.entityIterable
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import org.joda.time.DateTime
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/**
 * A required property that was never set fails only when it is read; this stub never checks
 * required properties at flush, unlike the library, which rejects a flush that leaves one unset.
 */
private fun required(name: String): Nothing = throw IllegalStateException("Required $name is not set")

/** A scalar stored under [dbName] (default: the property name); [default] answers when nothing is stored. */
open class XdProperty<R : XdEntity, T>(private val dbName: String? = null, private val unique: Boolean = false, private val default: (String) -> T) : ReadWriteProperty<R, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        val name = dbName ?: property.name
        return (thisRef.mem.getProperty(name) ?: return default(name)) as T
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        val name = dbName ?: property.name
        // A property counts as unique here only after a value has first been set through this
        // delegate in this process, whereas the library takes unique constraints from the model at
        // startup.
        if (unique) MemoryStore.unique(thisRef.entity.type, name)
        thisRef.mem.setProperty(name, value)
    }
}

fun <R : XdEntity> xdStringProp(dbName: String? = null) = XdProperty<R, String?>(dbName) { null }
fun <R : XdEntity> xdRequiredStringProp(unique: Boolean = false, dbName: String? = null) = XdProperty<R, String>(dbName, unique, ::required)
fun <R : XdEntity> xdBooleanProp(dbName: String? = null) = XdProperty<R, Boolean>(dbName) { false }
fun <R : XdEntity> xdRequiredDateTimeProp(dbName: String? = null) = XdProperty<R, DateTime>(dbName, default = ::required)

/** A to-one link; with [opposite] the target's to-many link of that name follows it. */
class XdToOneLink<R : XdEntity, T>(private val type: XdEntityType<*>?, private val required: Boolean, private val cascade: Boolean, private val opposite: String? = null, private val owns: Boolean = false) : ReadWriteProperty<R, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        val target = thisRef.mem.getLink(property.name) ?: if (required) required(property.name) else return null as T
        return wrapIn(type, target) as T
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        val src = thisRef.mem.live
        val target = (value as XdEntity?)?.mem
        // Delete policies take effect only once such a link has been set, while the library takes
        // them from the model at startup.
        if (cascade) MemoryStore.cascade(src.type, property.name)
        if (owns) MemoryStore.owns(src.type, property.name)
        if (opposite != null) src.getLink(property.name)?.deleteLink(opposite, src)
        src.setLink(property.name, target)
        if (opposite != null && target != null) target.live.addLink(opposite, src)
    }
}

/** onTargetDelete CASCADE deletes this entity when the link's target is deleted; onDelete CASCADE deletes the target with this entity. */
fun <R : XdEntity, T : XdEntity> xdLink1(entityType: XdEntityType<T>, onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR) =
    XdToOneLink<R, T>(entityType, true, onTargetDelete == OnDeletePolicy.CASCADE, owns = onDelete == OnDeletePolicy.CASCADE)

fun <R : XdEntity, T : XdEntity> xdLink0_1(entityType: XdEntityType<T>, onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR) =
    XdToOneLink<R, T?>(entityType, false, onTargetDelete == OnDeletePolicy.CASCADE, owns = onDelete == OnDeletePolicy.CASCADE)

fun <R : XdEntity, T : XdEntity> xdParent(oppositeField: KProperty1<T, XdMutableQuery<R>>) = XdToOneLink<R, T>(null, true, true, oppositeField.name)

/** A to-many link; with [opposite] the target's link of that name (to-one if [single]) follows it. */
class XdToManyLink<R : XdEntity, T : XdEntity>(private val type: XdEntityType<T>?, private val opposite: String?, private val single: Boolean, private val owning: Boolean) : ReadOnlyProperty<R, XdMutableQuery<T>> {
    override fun getValue(thisRef: R, property: KProperty<*>): XdMutableQuery<T> = object : XdMutableQuery<T> {
        val src: MemEntity = thisRef.mem
        val name = property.name
        override val entityIterable = entityIterable { src.getLinks(name) }

        @Suppress("UNCHECKED_CAST")
        override fun wrap(entity: Entity) = wrapIn(type, entity) as T

        override fun add(entity: T) {
            val target = entity.mem.live
            src.addLink(name, target)
            if (opposite == null) return
            // Children are deleted with their parent only once some child has been added through
            // this link, unlike the library, which knows the policy from the model.
            if (owning) MemoryStore.cascade(target.type, opposite)
            if (single) target.setLink(opposite, src.live) else target.addLink(opposite, src.live)
        }

        override fun remove(entity: T) {
            src.deleteLink(name, entity.entity)
            if (opposite != null) entity.mem.live.deleteLink(opposite, src.live)
        }
    }
}

fun <R : XdEntity, T : XdEntity> xdChildren0_N(oppositeField: KProperty1<T, R?>) = XdToManyLink<R, T>(null, oppositeField.name, true, true)
fun <R : XdEntity, T : XdEntity> xdLink0_N(entityType: XdEntityType<T>) = XdToManyLink<R, T>(entityType, null, false, false)
fun <R : XdEntity, T : XdEntity> xdLink0_N(oppositeField: KProperty1<T, XdMutableQuery<R>>) = XdToManyLink<R, T>(null, oppositeField.name, false, false)
