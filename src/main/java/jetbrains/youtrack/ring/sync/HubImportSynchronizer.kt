/*
 * Lets only one thread import a given key at a time, while other callers for that key wait and
 * then reuse the result. The first caller puts a latch into usersInCreation and runs the import,
 * and later callers block on that latch for up to 30 seconds before looking up what was imported.
 * Entries stay after release and are dropped only once they are older than five minutes.
 */
package jetbrains.youtrack.ring.sync

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import jetbrains.charisma.main.LocalScoped
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.gaprest.transientEntityStore

import mu.KLogging

import org.springframework.stereotype.Service

@Service
@LocalScoped
class HubImportSynchronizer {
    private val usersInCreation = ConcurrentHashMap<String, Pair<CountDownLatch?, Long>>()

    fun <T> doImport(spec: ImportSpec<out T>): T {
        purgeExpiredCachedLocks()
        if (getLock(spec.key)) {
            try {
                return spec.doImport()
            } finally {
                // Flushing before countDown commits the import before waiting threads are
                // released.
                flush()
                releaseLock(spec.key)
            }
        } else {
            val threadSession = transientEntityStore.threadSession
            // A waiter settles its own session, flushing pending changes or reverting, before
            // looking up the imported result; if nothing is found, for instance after a timeout,
            // the !! throws NullPointerException.
            if (threadSession!!.hasChanges()) {
                flush()
            } else {
                revert()
            }
            return spec.findAlreadyImported()!!
        }
    }

    private fun getLock(uuid: String): Boolean {
        val lock = usersInCreation.putIfAbsent(uuid, Pair(CountDownLatch(1), System.currentTimeMillis()))
        if (lock == null) {
            return true
        }

        try {
            lock.first!!.await(30L, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            logger.warn("Interrupted while waiting for Hub user to be synced", e)
        }

        return false
    }


    private fun releaseLock(uuid: String) {
        val lock = usersInCreation[uuid]
        if (lock != null) {
            if (lock.first != null) {
                lock.first!!.countDown()
            }
        }
    }

    private fun purgeExpiredCachedLocks() {
        val now = System.currentTimeMillis()
        for ((key, value) in usersInCreation.entries) {
            // With a TTL of 300000 ms, an entry made 301000 ms ago is removed, so the next caller
            // for that key becomes the importer again.
            if ((now - value.second) > CACHE_RECORD_TTL) {
                usersInCreation.remove(key)
            }
        }
    }

    abstract class ImportSpec<T>(val key: String) {
        abstract fun doImport(): T

        abstract fun findAlreadyImported(): T?
    }

    companion object : KLogging() {
        private val CACHE_RECORD_TTL = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES)
    }
}
