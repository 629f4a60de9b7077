// Stand-in for the persistence library's typed queries, evaluated lazily in memory.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.entityIterable
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlin.reflect.KProperty1

interface XdQuery<out T : XdEntity> {
    val entityIterable: EntityIterable
    fun wrap(entity: Entity): T
}

interface XdMutableQuery<T : XdEntity> : XdQuery<T> {
    fun add(entity: T)
    fun remove(entity: T)
}

internal class XdQueryImpl<T : XdEntity>(private val wrapper: (Entity) -> T, source: () -> Iterable<Entity>) : XdQuery<T> {
    override val entityIterable = entityIterable(source)
    override fun wrap(entity: Entity) = wrapper(entity)
}

class XdSearchingNode internal constructor(internal val matches: Boolean)

object FilteringContext {
    infix fun <V : Comparable<*>> V?.eq(value: V?) = XdSearchingNode(this == value)
    infix fun <E : XdEntity> E?.eq(value: E?) = XdSearchingNode(this == value)
}

private fun <T : XdEntity> XdQuery<T>.derive(f: (Sequence<Entity>) -> Sequence<Entity>): XdQuery<T> =
    XdQueryImpl({ wrap(it) }) { f(entityIterable.asSequence()).asIterable() }

/**
 * In this stub the filter clause runs in memory on each entity, and eq compares values on the
 * spot; the library instead turns the clause into a store query.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode) =
    derive { s -> s.filter { FilteringContext.clause(wrap(it)).matches } }

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode) = all().filter(clause)

fun <T : XdEntity> XdQuery<T>.drop(n: Int) = derive { it.drop(n) }
fun <T : XdEntity> XdQuery<T>.take(n: Int) = derive { it.take(n) }

fun <T : XdEntity, S : Comparable<*>> XdQuery<T>.sortedBy(property: KProperty1<T, S?>, asc: Boolean = true) = derive { s ->
    val order = compareBy<Entity> { property.get(wrap(it)) }
    s.sortedWith(if (asc) order else order.reversed())
}

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entityIterable.asSequence().map { wrap(it) }
fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = asSequence().asIterable()
fun <T : XdEntity> XdQuery<T>.toList() = asSequence().toList()
fun <T : XdEntity> XdQuery<T>.firstOrNull() = asSequence().firstOrNull()
fun <T : XdEntity> XdQuery<T>.first() = asSequence().first()
fun <T : XdEntity> XdQuery<T>.size() = entityIterable.count()
fun <T : XdEntity> XdQuery<T>.contains(entity: T?) = entity != null && entityIterable.any { it == entity.entity }

val <T : XdEntity> XdQuery<T>.isEmpty get() = entityIterable.none()
@JvmName("isEmptyQuery")
fun <T : XdEntity> XdQuery<T>.isEmpty() = entityIterable.none()
val <T : XdEntity> XdQuery<T>.isNotEmpty get() = entityIterable.any()

fun <T : XdEntity> Iterable<Entity>.asQuery(entityType: XdEntityType<T>): XdQuery<T> = XdQueryImpl({ entityType.wrap(it) }) { this }
