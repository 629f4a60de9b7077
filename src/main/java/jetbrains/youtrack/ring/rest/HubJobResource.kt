/*
 * Wraps one Hub integration job for REST. A read returns the wrapped job entity. An update checks
 * ADMIN_UPDATE_APP, submits the paired user-action job to hubIntegrationJobRunner, and then runs
 * the default EntityUpdater apply.
 */
package jetbrains.youtrack.ring.rest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.ring.maintenance.HubIntegrationUserActionJob

import kotlin.reflect.KClass

@RestInternal
class HubJobResource(val jobEntity: HubIntegrationJob, val job: HubIntegrationUserActionJob) : EntityGetter<HubIntegrationJob>, EntityUpdater<HubIntegrationJob> {
    override val baseType: KClass<out HubIntegrationJob>
        get() = HubIntegrationJob::class

    override fun doGet(): HubIntegrationJob = jobEntity

    override fun doApply(entity: HubIntegrationJob): HubIntegrationJob {
        // The permission check comes before submission, so the job is submitted only once access
        // is granted.
        assertAccess(loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP))
        hubIntegrationJobRunner.submitJob(job)
        // The explicit super qualifier selects EntityUpdater's default apply after the job has
        // been queued.
        return super<EntityUpdater>.doApply(entity)
    }
}
