// Stand-in for the host's accessor of the transient entity store, call form (the property form is in Gaprest.kt).
package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

fun getTransientEntityStore(): TransientEntityStore = DnqUtils.getTransientStore()
