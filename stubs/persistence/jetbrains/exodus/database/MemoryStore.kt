// Stand-in for the persistence library's transient store: the one in-memory entity store of the process.
package jetbrains.exodus.database

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.exodus.entitystore.entityIterable
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

interface TransientEntity : Entity

interface TransientStoreSession {
    fun hasChanges(): Boolean
    fun find(entityType: String, propertyName: String, value: Comparable<*>): EntityIterable
    fun flush()
    fun revert()
}

internal data class State(val props: HashMap<String, Any> = HashMap(), val links: HashMap<String, LinkedHashSet<MemEntity>> = HashMap()) {
    fun snapshot() = State(HashMap(props), HashMap(links.mapValues { LinkedHashSet(it.value) }))
}

data class MemEntityId(val typeId: Int, val localId: Long) : EntityId {
    override fun toString() = "$typeId-$localId"
}

/** A stored entity, or (when [live] is another entity) a read-only view of its state at the last flush. */
class MemEntity internal constructor(override val type: String, override val id: MemEntityId, internal var state: State, private val liveRef: MemEntity? = null) : TransientEntity {
    internal var saved: State? = null
    internal var deleted = false
    val live: MemEntity get() = liveRef ?: this

    internal fun baseline() = if (liveRef != null) this else MemEntity(type, id, saved ?: State(), this)

    private fun edit(): State = if (liveRef == null) state else throw IllegalStateException("$this: the old state is read-only")

    fun getProperty(name: String): Any? = state.props[name]
    fun setProperty(name: String, value: Any?) {
        if (value == null) edit().props.remove(name) else edit().props[name] = value
    }

    fun getLinks(name: String): List<MemEntity> = state.links[name]?.toList() ?: emptyList()
    fun getLink(name: String): MemEntity? = state.links[name]?.firstOrNull()
    fun addLink(name: String, target: Entity) {
        edit().links.getOrPut(name) { LinkedHashSet() }.add((target as MemEntity).live)
    }
    fun deleteLink(name: String, target: Entity) {
        val targets = edit().links[name] ?: return
        targets.remove(target)
        if (targets.isEmpty()) state.links.remove(name)
    }
    fun setLink(name: String, target: Entity?) {
        edit().links.remove(name)
        if (target != null) addLink(name, target)
    }

    override fun delete() = MemoryStore.delete(live)
    override fun equals(other: Any?) = other is MemEntity && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = "$type[$id]"
}

object MemoryStore : TransientEntityStore, TransientStoreSession {
    private val entities = ConcurrentSkipListMap<Long, MemEntity>()
    private val typeIds = ConcurrentHashMap<String, Int>()
    private val nextId = AtomicLong()
    private val lock = ReentrantLock()
    private val depth = ThreadLocal.withInitial { 0 }
    private var flushing = false
    private val persistent = PersistentEntityStore()
    private val typeListeners = ConcurrentHashMap<String, CopyOnWriteArrayList<XdEntityListener<*>>>()
    private val entityListeners = ConcurrentHashMap<Entity, CopyOnWriteArrayList<EntityAdapter<*>>>()
    private val cascades = ConcurrentHashMap.newKeySet<String>()
    private val owned = ConcurrentHashMap.newKeySet<String>()
    private val uniques = ConcurrentHashMap.newKeySet<Pair<String, String>>()

    /** Entity type name to its supertype name; filled by XdEntityType from the class hierarchy, open to raw types. */
    val superTypes = ConcurrentHashMap<String, String>()

    fun newEntity(type: String): MemEntity =
        MemEntity(type, MemEntityId(typeIds.computeIfAbsent(type) { typeIds.size }, nextId.incrementAndGet()), State())
            .also { entities[it.id.localId] = it }

    fun all(type: String): List<MemEntity> = entities.values.filter { !it.deleted && instanceOf(it.type, type) }

    fun instanceOf(type: String, base: String) = generateSequence(type) { superTypes[it] }.any { it == base }

    fun addListener(entityType: String, listener: XdEntityListener<*>) {
        typeListeners.getOrPut(entityType) { CopyOnWriteArrayList() }.add(listener)
    }

    fun removeListener(entityType: String, listener: XdEntityListener<*>) {
        typeListeners[entityType]?.remove(listener)
    }

    internal fun addEntityListener(e: Entity, l: EntityAdapter<*>) {
        entityListeners.getOrPut(e) { CopyOnWriteArrayList() }.add(l)
    }

    internal fun removeEntityListener(e: Entity, l: EntityAdapter<*>) {
        entityListeners[e]?.remove(l)
    }

    /** Entities of [type] are deleted together with the target of their [link]. */
    internal fun cascade(type: String, link: String) = cascades.add("$type.$link")

    /** The target of [link] is deleted together with entities of [type]. */
    internal fun owns(type: String, link: String) = owned.add("$type.$link")

    internal fun unique(type: String, property: String) = uniques.add(generateSequence(type) { superTypes[it] }.last() to property)

    internal fun delete(e: MemEntity) {
        if (e.deleted) return
        e.deleted = true
        for ((name, targets) in e.state.links.entries.toList()) if ("${e.type}.$name" in owned) targets.toList().forEach { delete(it) }
        for (o in entities.values) for ((name, targets) in o.state.links.entries.toList()) {
            if (e !in targets) continue
            o.deleteLink(name, e)
            if ("${o.type}.$name" in cascades) delete(o)
        }
    }

    override fun getThreadSession(): TransientStoreSession? = if (depth.get() > 0) this else null

    override fun getPersistentStore() = persistent

    /**
     * One lock shared by all threads admits a single outermost transaction at a time, and nested
     * calls reuse it and flush only when the outermost call returns; the library instead runs
     * transactions on different threads concurrently, each over its own snapshot.
     */
    override fun <T> transactional(block: (TransientStoreSession) -> T): T {
        val d = depth.get()
        if (d == 0) lock.lock()
        depth.set(d + 1)
        try {
            return block(this).also { if (d == 0) flush() }
        } catch (e: Throwable) {
            if (d == 0) revert()
            throw e
        } finally {
            depth.set(d)
            if (d == 0) lock.unlock()
        }
    }

    override fun deleteEntityTypeRefactoring(entityTypeName: String) = lock.withLock {
        entities.values.filter { it.type == entityTypeName }.forEach { delete(it) }
    }

    override fun hasChanges() = entities.values.any { e -> e.saved.let { if (it == null) !e.deleted else e.deleted || it != e.state } }

    override fun find(entityType: String, propertyName: String, value: Comparable<*>) =
        entityIterable { all(entityType).filter { it.getProperty(propertyName) == value } }

    override fun flush() {
        lock.withLock { if (!flushing) doFlush() }
    }

    private fun doFlush() {
        val all = entities.values.toList()
        all.filter { it.saved == null && it.deleted }.forEach { entities.remove(it.id.localId) }
        val added = all.filter { it.saved == null && !it.deleted }
        val removed = all.filter { it.saved != null && it.deleted }
        val updated = all.filter { it.saved != null && !it.deleted && it.saved != it.state }.map { it to it.baseline() }
        if (added.isEmpty() && removed.isEmpty() && updated.isEmpty()) return
        flushing = true
        try {
            updated.forEach { (e, old) -> fire(e) { l, t -> l.updatedSyncBeforeConstraints(t.wrap(old), t.wrap(e)) } }
            removed.forEach { e -> fire(e) { l, t -> l.removedSyncBeforeConstraints(t.wrap(e)) } }
            checkUnique()
            added.forEach { e -> fire(e) { l, t -> l.addedSync(t.wrap(e)) } }
            updated.forEach { (e, old) ->
                fire(e) { l, t -> l.updatedSync(t.wrap(old), t.wrap(e)) }
                @Suppress("UNCHECKED_CAST")
                entityListeners[e]?.forEach { (it as EntityAdapter<Entity>).updatedSync(old, e) }
            }
            removed.forEach { e -> fire(e) { l, t -> l.removedSync(t.wrap(e)) } }
        } catch (e: Throwable) {
            if (e !is ConstraintsValidationException) revert()
            throw e
        } finally {
            flushing = false
        }
        for (e in entities.values) if (e.deleted) entities.remove(e.id.localId) else e.saved = e.state.snapshot()
    }

    override fun revert() = lock.withLock {
        for (e in entities.values) {
            val s = e.saved
            if (s == null) entities.remove(e.id.localId) else { e.state = s.snapshot(); e.deleted = false }
        }
    }

    private fun checkUnique() {
        for ((type, property) in uniques) {
            val values = all(type).mapNotNull { it.getProperty(property) }
            values.groupingBy { it }.eachCount().entries.firstOrNull { it.value > 1 }
                ?.let { throw ConstraintsValidationException("$type.$property must be unique: ${it.key}") }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun fire(e: MemEntity, call: (XdEntityListener<XdEntity>, XdEntityType<*>) -> Unit) {
        for (name in generateSequence(e.type) { superTypes[it] }) {
            val listeners = typeListeners[name] ?: continue
            val type = XdEntityType.byName(name) ?: XdEntityType.byName(e.type) ?: continue
            listeners.forEach { call(it as XdEntityListener<XdEntity>, type) }
        }
    }
}
