// Stand-in for the persistence library's query tree nodes, evaluated per entity in memory.
package jetbrains.exodus.query

import jetbrains.exodus.database.MemEntity
import jetbrains.exodus.entitystore.Entity

abstract class NodeBase {
    abstract fun matches(e: Entity): Boolean
}

class PropertyEqual(private val name: String, private val value: Comparable<*>?) : NodeBase() {
    override fun matches(e: Entity) = (e as MemEntity).getProperty(name) == value
}

class PropertyNotNull(private val name: String) : NodeBase() {
    override fun matches(e: Entity) = (e as MemEntity).getProperty(name) != null
}

class LinkEqual(private val name: String, private val target: Entity?) : NodeBase() {
    override fun matches(e: Entity) = (e as MemEntity).getLinks(name).let { if (target == null) it.isEmpty() else it.any { t -> t == target } }
}

class UnaryNot(private val child: NodeBase) : NodeBase() {
    override fun matches(e: Entity) = !child.matches(e)
}
