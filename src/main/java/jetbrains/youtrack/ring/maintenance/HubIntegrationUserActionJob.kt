package jetbrains.youtrack.ring.maintenance

import java.util.UUID
import jetbrains.youtrack.ring.rest.hubIntegrationJobRunner

/**
 * A maintenance job an administrator starts by hand. Jobs sort by ordinal; the uuid is derived
 * from the name, so it stays the same across restarts.
 */
abstract class HubIntegrationUserActionJob(val name: String) : Runnable, Comparable<HubIntegrationUserActionJob> {
    abstract val ordinal: Int
    abstract val uiName: String
    abstract val uiDescription: String

    val uuid: String = UUID.nameUUIDFromBytes(name.toByteArray()).toString()

    @Volatile
    var status: String = "Not started"

    /**
     * Queues the job on the runner; it runs on the runner's thread, not the caller's.
     */
    fun start() = hubIntegrationJobRunner.submitJob(this)

    override fun compareTo(other: HubIntegrationUserActionJob) = ordinal.compareTo(other.ordinal)
}
