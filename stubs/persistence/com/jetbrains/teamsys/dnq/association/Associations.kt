// Stand-in for the persistence library's raw property and link accessors.
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.database.MemEntity
import jetbrains.exodus.entitystore.Entity

/**
 * Each accessor here casts its entity to MemEntity, so an Entity of any other class throws
 * ClassCastException; the library's own accessors work on any Entity through that interface's
 * property and link methods.
 */
object PrimitiveAssociationSemantics {
    @JvmStatic
    fun get(e: Entity?, name: String, type: Class<*>): Any? = (e as MemEntity?)?.getProperty(name)

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> get(e: Entity?, name: String, type: Class<T>, nullValue: T?): T? = ((e as MemEntity?)?.getProperty(name) ?: nullValue) as T?

    @JvmStatic
    fun set(e: Entity, name: String, value: Comparable<*>?) = (e as MemEntity).setProperty(name, value)

    @JvmStatic
    fun set(e: Entity, name: String, value: Comparable<*>?, clazz: Class<*>) = set(e, name, value)
}

object AssociationSemantics {
    @JvmStatic
    fun getToMany(e: Entity, link: String): Iterable<Entity> = (e as MemEntity).getLinks(link)

    @JvmStatic
    fun getToOne(e: Entity, link: String): Entity? = (e as MemEntity).getLink(link)
}

object DirectedAssociationSemantics {
    @JvmStatic
    fun createToMany(src: Entity, link: String, target: Entity) = (src as MemEntity).addLink(link, target)

    @JvmStatic
    fun removeToMany(src: Entity, link: String, target: Entity) = (src as MemEntity).deleteLink(link, target)

    @JvmStatic
    fun setToOne(src: Entity, link: String, target: Entity?) = (src as MemEntity).setLink(link, target)
}
