// Stand-in for the host's helpers for beans living in the web-local scope.
package jetbrains.youtrack.api.webr

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlin.reflect.KProperty
import webr.framework.controller.BeanContainer

interface ContainerAware {
    val container: BeanContainer
    fun transactionalInScope(block: () -> Unit) {
        DnqUtils.getTransientStore().transactional { block() }
    }
}

/** Reads the value in a transaction each time. */
class LocalScopedDelegate<T>(private val getter: () -> T) {
    operator fun getValue(thisRef: ContainerAware, p: KProperty<*>): T = DnqUtils.getTransientStore().transactional { getter() }
}
