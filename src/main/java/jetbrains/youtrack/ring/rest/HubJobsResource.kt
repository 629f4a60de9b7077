/*
 * Lists the Spring-injected Hub user-action jobs at admin/hub/jobs and routes each element to a
 * HubJobResource. Both listing and element lookup require ADMIN_READ_APP. An element is matched
 * back to its job by comparing the job's uuid with the element's id.
 */
package jetbrains.youtrack.ring.rest

import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.ring.maintenance.HubIntegrationUserActionJob

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
@RestInternal
@Path("admin/hub/jobs")
@Produces(MediaType.APPLICATION_JSON)
class HubJobsResource @Autowired constructor(val jobs: List<HubIntegrationUserActionJob>) : SequenceGetter<HubIntegrationJob> {
    override val all: Sequence<HubIntegrationJob>
        get() {
            assertAccess(loggedInUser.hasPermission(Permission.ADMIN_READ_APP))
            // toSortedSet orders the jobs by their natural ordering and drops any job that
            // compares equal to an earlier one, so the listing can be shorter than the injected
            // list.
            return jobs.toSortedSet().map { HubIntegrationJob(it) }.asSequence()
        }

    override fun getElementResource(element: HubIntegrationJob): Any {
        assertAccess(loggedInUser.hasPermission(Permission.ADMIN_READ_APP))
        // Takes the first job whose uuid equals the element id, so with duplicate uuids the
        // earlier injected job wins. If no job matches, a LocalizedBadRequestException carrying
        // the id is thrown.
        return HubJobResource(element, jobs.firstOrNull { it.uuid == element.id }
                ?: throw LocalizedBadRequestException("Resources.failed_to_locate_a_job_by_id", element.id))
    }
}
