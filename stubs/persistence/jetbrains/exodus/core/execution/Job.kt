// Stand-in for the persistence library's job base class; a job processor calls run().
package jetbrains.exodus.core.execution

abstract class Job {
    protected abstract fun execute()

    fun run() = execute()
}
