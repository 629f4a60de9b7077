// Stand-in for the host's bean lookup: reads the Spring context the host start builds.
package jetbrains.springframework.configuration.runtime

import org.springframework.context.ApplicationContext

object ServiceLocator {
    lateinit var context: ApplicationContext

    @JvmStatic
    fun getBean(name: String): Any = context.getBean(name)
}
