// Stand-in for the host's application-wide services in jetbrains.charisma.main.
package jetbrains.charisma.main

import java.util.Calendar
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.RingTelemetry

@Target(AnnotationTarget.CLASS)
annotation class LocalScoped

object ConfigurationUtil {
    @JvmField val isYoutrackHosted = ConfigurationParameter.getParameter("jetbrains.youtrack.hosted") == "true"
    fun isYoutrackHosted() = isYoutrackHosted
}

object CharismaPrincipalManagerImpl {
    const val USERNAME_KEY = "username"
}

/** The user a request or a system job acts as, per thread. */
object principalManager {
    internal val principal = ThreadLocal<Entity?>()
    fun setTemporaryServerPrincipal(user: Entity) = principal.set(user)
    fun unsetTemporaryServerPrincipal() = principal.remove()
}

object securityNavigator {
    /** No page is remembered for after login in this host. */
    fun getAfterLoginUrl(): String? = null
}

object applicationReleaseDateManager {
    val releaseDateAsCaledar: Calendar = Calendar.getInstance().apply { set(2024, Calendar.JANUARY, 1, 0, 0, 0) }
}

val applicationBuild: String get() = ConfigurationParameter.getParameter("jetbrains.youtrack.build", "1")

val ringTelemetry: RingTelemetry get() = ServiceLocator.getBean("ringTelemetry") as RingTelemetry

val Iterable<*>.isEmpty: Boolean get() = !iterator().hasNext()

fun Iterable<*>?.isNotEmpty(): Boolean = this != null && iterator().hasNext()
