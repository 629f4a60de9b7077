// Stand-in for the persistence library's entity helpers and persistent-class base.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.MemEntity
import jetbrains.exodus.database.TransientEntity

object EntityOperations {
    @JvmStatic
    fun equals(a: Any?, b: Any?) = a == b

    /** The raw property or link [property] differs between the entity's last flushed state and now. */
    @JvmStatic
    fun hasChanges(e: TransientEntity, property: String): Boolean {
        val old = (e as MemEntity).baseline()
        return old.getProperty(property) != e.live.getProperty(property) || old.getLinks(property) != e.live.getLinks(property)
    }
}

/** Base of the host's per-type classes, which it registers in DnqUtils.PERSISTENT_CLASSES. */
open class BasePersistentClassImpl
