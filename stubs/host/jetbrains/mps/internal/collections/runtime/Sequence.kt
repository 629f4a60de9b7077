// Stand-in for the host's legacy collection runtime (sequences with filters and visitors).
package jetbrains.mps.internal.collections.runtime

interface ISequence<T> : Iterable<T> {
    fun where(f: IWhereFilter<T>): ISequence<T> = Sequence.fromIterable(filter { f.accept(it) })
    fun visitAll(v: IVisitor<T>) = forEach { v.visit(it) }
    fun contains(x: Any?): Boolean = any { it == x }
}

abstract class IWhereFilter<T> {
    abstract fun accept(it: T): Boolean
}

abstract class IVisitor<T> {
    abstract fun visit(it: T)
}

object Sequence {
    @JvmStatic fun <T> fromIterable(it: Iterable<T>): ISequence<T> = object : ISequence<T>, Iterable<T> by it {}
}

object ListSequence {
    @JvmStatic fun <T> fromListAndArray(list: MutableList<T>, vararg items: T): MutableList<T> = list.apply { addAll(items) }
}
