// Stand-in for the host's data refactorings (migrations), marked applied in the store once done.
package jetbrains.youtrack.refactoring

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.XdApplicationMetaData
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdRequiredStringProp
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class XdAppliedRefactoring(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAppliedRefactoring>("AppliedRefactoring", LegacyStoreContainer)

    var name by xdRequiredStringProp()
}

abstract class XdRefactoring {
    protected val log: Logger = LoggerFactory.getLogger(javaClass)

    /** The refactoring's key in the store; callers read it as `name` or `getName()`. */
    open fun getName(): String = javaClass.simpleName
    val name: String @JvmName("nameValue") get() = getName()

    abstract fun apply(meta: XdApplicationMetaData)
    open fun shouldApply(meta: XdApplicationMetaData): Boolean = true

    val isApplied: Boolean get() = XdAppliedRefactoring.filter { it.name eq name }.isNotEmpty

    fun markApplied() {
        if (!isApplied) XdAppliedRefactoring.new { name = this@XdRefactoring.name }
    }
}

/** Runs [action] on every entity of [query], flushing after each batch. */
fun <T : XdEntity> processInBatches(query: XdQuery<T>, message: String, batchSize: Int, action: (T) -> Unit) {
    var done = 0
    while (true) {
        val batch = query.drop(done).take(batchSize).toList()
        if (batch.isEmpty()) break
        batch.forEach(action)
        flush()
        done += batch.size
        LoggerFactory.getLogger(XdRefactoring::class.java).info(String.format(message, done))
    }
}

/** Like processInBatches, for actions that take the entities out of [query] (each batch is read from its start). */
fun <T : XdEntity> processInBatchesReducingSequence(query: XdQuery<T>, message: String, batchSize: Int, action: (T) -> Unit) {
    var done = 0
    var previous = emptyList<T>()
    while (true) {
        val batch = query.take(batchSize).toList()
        if (batch.isEmpty() || batch == previous) break
        previous = batch
        batch.forEach(action)
        flush()
        done += batch.size
        LoggerFactory.getLogger(XdRefactoring::class.java).info(String.format(message, done))
    }
}
