// Stand-in for the host's registration of per-type entity listeners, extension form.
package jetbrains.charisma.main

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener

fun <T : XdEntity> XdEntityType<T>.addLocalListener(l: XdEntityListener<T>) = addLocalListener(this, l)

fun <T : XdEntity> XdEntityType<T>.removeLocalListener(l: XdEntityListener<T>) = removeLocalListener(this, l)
