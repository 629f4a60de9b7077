// Stand-in for the host's legacy store access: the store container and flush/revert of the thread's session.
package jetbrains.youtrack.core.legacy

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.store.container.StoreContainer

object LegacyStoreContainer : StoreContainer

private val session: TransientStoreSession
    get() = DnqUtils.getTransientStore().threadSession ?: throw IllegalStateException("No transaction on this thread")

fun flush() = session.flush()

fun revert() = session.revert()
