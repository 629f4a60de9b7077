// Stand-in for the host's application lifecycle and rule engine.
package jetbrains.youtrack.api.application

/** A bean the host starts after the context is up and stops on shutdown. */
open class AppLifecycleListenerAdapter {
    open fun start() {}
    open fun stop() {}
}

/** Workflow rules; a thread marked ignored runs none. */
object ruleEngine {
    private val ignored = ThreadLocal.withInitial { 0 }
    val isIgnoreThread: Boolean get() = ignored.get() > 0
    fun addIgnoreThread() = ignored.set(ignored.get() + 1)
    fun removeIgnoreThread() = ignored.set(maxOf(0, ignored.get() - 1))
}
