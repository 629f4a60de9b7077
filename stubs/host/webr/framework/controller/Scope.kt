// Stand-in for the host web framework's local bean scope (this host has one scope: the Spring context).
package webr.framework.controller

import jetbrains.springframework.configuration.runtime.ServiceLocator

class BeanContainer {
    fun getBean(name: String): Any = ServiceLocator.getBean(name)
}

object WebLocalScope {
    private val container = BeanContainer()
    @JvmStatic fun getContainer(): BeanContainer = container
}
