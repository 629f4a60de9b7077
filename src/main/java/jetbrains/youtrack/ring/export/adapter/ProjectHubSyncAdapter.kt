/*
 * Synchronizes local projects with Hub resources and links each resource into a Hub project. Bulk
 * export fetches this service's Hub resource IDs once, updates projects already present, and adds
 * the rest. Adding creates a resource or, on a 409 conflict, reuses one, then stores its ID as
 * hubUuid. It then attaches the resource to a Hub project that is found by export spec, key or
 * name, or else created. Update and remove act only on the resource named by hubUuid, and
 * subclasses reuse dtoBuilder and projectClient.
 */
package jetbrains.youtrack.ring.export.adapter

import javax.ws.rs.WebApplicationException

import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.ProjectClient
import jetbrains.jetpass.client.accounts.ResourceClient
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.rest.dto.ResourceJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdProjectExportSpec
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.export.dto.ProjectDtoBuilder
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.persistence.ringSettings

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import mu.KLogging

open class ProjectHubSyncAdapter : XdEntityHubSyncAdapter<XdProject>() {
    companion object : KLogging()

    protected val dtoBuilder = ProjectDtoBuilder()

    private val resourceClient: ResourceClient
        get() = hubClient.accountsClient.resourceClient

    protected val projectClient: ProjectClient
        get() = hubClient.accountsClient.projectClient

    override fun bulkExport(items: Iterable<XdProject>) {
        // A single page of up to 100000 resources of this service, holding only IDs, serves as the
        // membership set for the whole loop.
        val allHubResourcesFilter = ResourceClient.filter().apply {
            query("service: ${ringSettings.serviceId}")
            top(100000)
        }

        val hubResourceIds = resourceClient.getResourcePage(allHubResourcesFilter, Partial.resource(Partial.Resource.ID)).resources.map { it.id }

        for (localProject in items) {
            // A project with no hubUuid, or one whose resource is absent from Hub, takes the add
            // path.
            if (hubResourceIds.contains(localProject.hubUuid)) {
                //already in Hub, update:
                try {
                    update(localProject)
                } catch (e: WebApplicationException) {
                    // For HTTP errors the response body is logged, and one failing project does
                    // not stop the loop.
                    val response = e.response.readEntity(String::class.java)
                    logger.warn(response, e)
                    persistentLog.warn("Got error while exporting data into Hub: $response")
                } catch (e: Exception) {
                    logger.warn("", e)
                    persistentLog.warn("Got error while exporting data into Hub: ${e.message}")
                }

            } else add(localProject)
        }
    }

    override fun add(project: XdProject): HubExportResult {
        try {
            val hubResource = addResource(project)
            project.hubUuid = hubResource.id
            try {
                // An export spec or a key or name match is preferred, and a new Hub project is
                // created only when nothing matches.
                val hubProject = findProjectToLinkWith(project) ?: projectClient.createProject(dtoBuilder.buildProject(project), null)
                ringApi.projectDAO.addResource(hubProject.id, hubResource.id)
            } catch (e: NotUniqueFieldException) {
                ringApi.projectDAO.addResource(findProjectToLinkWith(project)!!.id, hubResource.id)
            }
            return SuccessExportResult(hubResource.id!!, "${project.displayName} exported into Hub")
        } catch (e: Exception) {
            return FailureExportResult("The following project cannot be exported to Hub: ${project.displayName}", e)
        }
    }

    /**
     * Sends a full resource DTO whose id is the stored hubUuid; the Hub project is not touched
     * here.
     */
    override fun update(project: XdProject) {
        project.hubUuid?.let {
            val resource = dtoBuilder.build(project)
            resource.id = it
            ringApi.resourceDAO.update(it, resource)
        } ?: logger.warn("No associated Hub resource found for YouTrack project ${project.displayName}")
    }

    override fun remove(project: XdProject) {
        project.hubUuid?.let {
            try {
                ringApi.resourceDAO.delete(it)
            } catch (e: ItemNotFoundException) {
                logger.info("Skipping resource $it removal. Resource doesn't exist in Hub.")
            }
        } ?: logger.warn("No associated Hub resource found for YouTrack project ${project.displayName}")
    }

    private fun addResource(project: XdProject): ResourceJSON {
        val json = dtoBuilder.build(project)
        try {
            val hubResource = resourceClient.createResource(json, null)
            logger.info("Project ${project.displayName} exported as Hub resource '${hubResource.name}' with UUID ${hubResource.id}")
            return hubResource
        } catch (e: WebApplicationException) {
            logger.warn("Hub resource export failed: ${e.response.readEntity(String::class.java)}")
            // Only a 409 conflict is recovered by linking to an existing resource; any other
            // status is rethrown to add.
            if (e.response.status == 409) {
                return findResourceToLinkWith(json)
            } else {
                throw e
            }
        }
    }

    /**
     * A name match wins, and otherwise the first resource with the same key is taken. With
     * neither, the IllegalStateException makes add report a failure.
     */
    private fun findResourceToLinkWith(localProject: ResourceJSON): ResourceJSON {
        //try name first
        val hubResource = resourceClient.getResourceByName(localProject.name!!, null)
        if (hubResource == null) {
            //try key
            val hubProjectsWithTheSameKey = resourceClient.getResourcePage(ResourceClient.filter().query("key: {${localProject.key}}"), null).items
            if (hubProjectsWithTheSameKey.isEmpty()) {
                throw IllegalStateException("Resource ${localProject.name} can't be exported into Hub: " +
                        "conflict has been detected and there's nothing suitable to link with")
            } else {
                return hubProjectsWithTheSameKey[0]
            }
        } else {
            return hubResource
        }
    }

    private fun findProjectToLinkWith(localProject: XdProject): Project? {
        val linkedHubProject = XdProjectExportSpec.all().filter { it.localProject eq localProject }.firstOrNull()
        // An export spec naming a target Hub project is consumed: it is deleted once that project
        // is found. A stale spec only logs and falls through to matching.
        if (linkedHubProject != null) {
            val hubProject = projectClient.getProject(linkedHubProject.hubProjectToExportResourceInto, null)
            if (hubProject != null) {
                linkedHubProject.delete()
                return hubProject
            } else {
                logger.warn("Failed to add resource ${localProject.displayName} to a project ${linkedHubProject.hubProjectToExportResourceInto}. " +
                        "Desired project does not seem to exist in Hub")
            }
        }

        val filter = ProjectClient.filter().apply {
            top(1000)
            // Archived projects are included, up to 1000, so an archived Hub project with a
            // matching key can still be linked.
            archived(true)
        }
        val projects = projectClient.getProjectPage(filter, null).projects
        //fall back to matching a Hub project by key or name:
        return projects.find { it.key.equals(localProject.shortName, ignoreCase = true) || it.name.equals(localProject.name, ignoreCase = true) }
    }
}
