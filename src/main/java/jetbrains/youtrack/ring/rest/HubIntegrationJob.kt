package jetbrains.youtrack.ring.rest

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.ring.maintenance.HubIntegrationUserActionJob

/**
 * REST view of a maintenance job; its id is the job's uuid.
 */
class HubIntegrationJob(job: HubIntegrationUserActionJob) : Entity {
    val id = job.uuid
    val name = job.uiName
    val description = job.uiDescription
    val status = job.status
}
