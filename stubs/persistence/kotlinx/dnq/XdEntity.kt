// Stand-in for the persistence library's typed entity layer: entities, entity types, enum entities, toXd.
package kotlinx.dnq

import jetbrains.exodus.database.MemEntity
import jetbrains.exodus.database.MemoryStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.store.container.StoreContainer
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty

abstract class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id

    open fun delete() = entity.delete()

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = entity.toString()
}

internal val XdEntity.mem get() = entity as MemEntity

/** Entity type of the enclosing class (used as its companion); wraps entities through the class's (Entity) constructor. */
abstract class XdEntityType<T : XdEntity>(val entityType: String) {
    private val cls: Class<*> = javaClass.enclosingClass
    private val ctor by lazy { cls.getConstructor(Entity::class.java) }

    init {
        types[entityType] = this
        generateSequence(cls.superclass) { it.superclass }.firstNotNullOfOrNull { typeOf(it) }
            ?.let { MemoryStore.superTypes[entityType] = it.entityType }
    }

    fun all(): XdQuery<T> = XdQueryImpl({ wrap(it) }) { MemoryStore.all(entityType) }

    fun new(init: T.() -> Unit = {}): T = wrap(MemoryStore.newEntity(entityType)).apply(init)

    /** Wraps into the class of the entity's own type when that is a subclass of this one. */
    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: Entity): T = (types[entity.type]?.takeIf { cls.isAssignableFrom(it.cls) } ?: this).ctor.newInstance(entity) as T

    companion object {
        private val types = ConcurrentHashMap<String, XdEntityType<*>>()

        internal fun byName(name: String) = types[name]

        private fun typeOf(c: Class<*>) = c.declaredFields
            .firstOrNull { Modifier.isStatic(it.modifiers) && XdEntityType::class.java.isAssignableFrom(it.type) }
            ?.let { it.isAccessible = true; it.get(null) as XdEntityType<*>? }

        @PublishedApi
        @Suppress("UNCHECKED_CAST")
        internal fun <T : XdEntity> wrapAs(e: Entity, c: Class<T>): T =
            (typeOf(c) ?: byName(e.type) ?: throw IllegalArgumentException("No entity type for ${e.type}")).wrap(e) as T
    }
}

internal fun wrapIn(type: XdEntityType<*>?, e: Entity): XdEntity =
    (type ?: XdEntityType.byName(e.type) ?: throw IllegalArgumentException("No entity type for ${e.type}")).wrap(e)

abstract class XdNaturalEntityType<T : XdEntity>(entityType: String, @Suppress("UNUSED_PARAMETER") storeContainer: StoreContainer) : XdEntityType<T>(entityType)

inline fun <reified T : XdEntity> Entity.toXd(): T = XdEntityType.wrapAs(this, T::class.java)

private const val ENUM_CONST_NAME = "__ENUM_CONST_NAME__"

abstract class XdEnumEntity(entity: Entity) : XdEntity(entity) {
    val name: String get() = mem.getProperty(ENUM_CONST_NAME) as String
}

/** `val INFO by enumField()` finds, or else creates, the entity named after the property. */
abstract class XdEnumEntityType<T : XdEnumEntity>(entityType: String, @Suppress("UNUSED_PARAMETER") storeContainer: StoreContainer? = null) : XdEntityType<T>(entityType) {
    /**
     * Every read of the property searches all entities of the type and creates the entity if none
     * is found; the library instead creates enum entities when the model is initialized.
     */
    fun enumField(init: T.() -> Unit = {}) = ReadOnlyProperty<Any?, T> { _, p ->
        all().asSequence().firstOrNull { it.name == p.name } ?: new { mem.setProperty(ENUM_CONST_NAME, p.name); init() }
    }
}
