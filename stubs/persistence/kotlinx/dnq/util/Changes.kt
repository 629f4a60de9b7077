// Stand-in for the persistence library's change checks: the entity now against its state at the last flush.
package kotlinx.dnq.util

import jetbrains.exodus.database.MemEntity
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlin.reflect.KProperty1

/**
 * This stub rebuilds the entity from its last-flush state and compares property values, while the
 * library asks the transient entity whether that property changed.
 */
infix fun <R : XdEntity> R.hasChanges(property: KProperty1<R, *>): Boolean {
    val (old, now) = versions()
    return norm(property.get(old)) != norm(property.get(now))
}

fun <R : XdEntity, T : XdEntity> R.getRemovedLinks(property: KProperty1<R, XdQuery<T>>): XdQuery<T> {
    val (old, now) = versions()
    val before = property.get(old)
    val after = property.get(now).entityIterable.toSet()
    return XdQueryImpl({ before.wrap(it) }) { before.entityIterable.filter { it !in after } }
}

@Suppress("UNCHECKED_CAST")
private fun <R : XdEntity> R.versions(): Pair<R, R> {
    val e = entity as MemEntity
    val ctor = javaClass.getConstructor(Entity::class.java)
    return ctor.newInstance(e.baseline()) as R to ctor.newInstance(e.live) as R
}

private fun norm(v: Any?): Any? = when (v) {
    is XdQuery<*> -> v.entityIterable.toSet()
    is Iterable<*> -> v.toSet()
    else -> v
}
