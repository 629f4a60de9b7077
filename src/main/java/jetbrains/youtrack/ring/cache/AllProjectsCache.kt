/*
 * Keeps an in-memory list of all project entities plus the set of archived ones, loaded in one
 * store transaction. The listeners registered at construction only clear the valid flag. Readers
 * of archived and getAllProjectsSorted go through checkValid, which reloads under the object's
 * lock only when the flag is off. The fields are volatile, so threads that skip the lock still see
 * the latest load.
 */
package jetbrains.youtrack.ring.cache

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.main.addLocalListener
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.query.toList
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Component

/**
 * All projects sorted by name, and the archived ones. Any project change invalidates it; the next
 * read or checkValid reloads it.
 */
@Component
@Lazy
@LocalScoped
class AllProjectsCache {
    @Volatile private var valid = false
    @Volatile private var sorted: List<Entity> = emptyList()
    /**
     * Reading this getter can itself trigger a reload, because it calls checkValid first.
     */
    @Volatile var archived: Set<Entity> = emptySet()
        get() { checkValid(); return field }
        private set

    init {
        // Added, updated and removed projects all take the same path; none of them reloads here,
        // they only mark the cache stale.
        XdProject.addLocalListener(object : XdEntityListener<XdProject> {
            override fun addedSync(added: XdProject) = invalidate()
            override fun updatedSync(old: XdProject, current: XdProject) = invalidate()
            override fun removedSync(removed: XdProject) = invalidate()
        })
    }

    fun invalidate() {
        valid = false
    }

    @Synchronized
    fun checkValid() {
        if (valid) return
        // Marked first, so a change made while loading invalidates this load.
        valid = true
        DnqUtils.getTransientStore().transactional {
            // Sorting is on the lower-cased name, so "alpha" comes before "Beta" even though 'B'
            // sorts before 'a' in plain string order.
            val projects = XdProject.all().toList().sortedBy { it.name.lowercase() }
            sorted = projects.map { it.entity }
            archived = projects.filter { it.archived }.map { it.entity }.toSet()
        }
    }

    fun getAllProjectsSorted(includeArchived: Boolean): List<Entity> {
        checkValid()
        // Example: alpha and an archived Beta give [alpha, Beta] with includeArchived and [alpha]
        // without.
        return if (includeArchived) sorted else sorted.filter { it !in archived }
    }
}
