/*
 * Builds the two Hub views of a project. build produces a resource DTO owned by this service and
 * typed as a YouTrack project. buildProject produces a project DTO carrying key, name, icon,
 * description, archive flag and owner.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.ResourceJSON
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.persistence.ringSettings

class ProjectDtoBuilder : HubDtoBuilder<XdProject, ResourceJSON> {

    override fun build(entity: XdProject): ResourceJSON {
        return ResourceJSON().let { resource ->
            resource.key = entity.shortName
            resource.name = entity.name
            // The service id comes from ringSettings, tying the resource to this installation's
            // Hub service.
            val service = ringSettings.serviceId
            resource.service = ServiceJSON().also { it.id = service }
            resource.type = "youtrack-project"
            // homeUrl is only set once the project has a Hub uuid; otherwise it is left unset.
            if (entity.hubUuid != null) {
                resource.homeUrl = "admin/editProject/${entity.hubUuid}"
            }
            resource
        }
    }

    fun buildProject(project: XdProject): ProjectJSON {
        val hubProject = ProjectJSON()
        // The owner is an id-only reference, so a project without a leader yields an owner with a
        // null id.
        val projectLead = UserJSON().also { it.id = project.leader?.hubUuid }
        hubProject.key = project.shortName
        hubProject.name = project.name

        // Without an icon, Hub is told to use its default icon with an empty URL. Otherwise the
        // icon is sent as a data URI, which is null if encoding fails.
        if (project.icon == null) {
            hubProject.defaultIcon = true
            hubProject.iconUrl = ""
        } else {
            hubProject.icon = project.icon?.getDataUri()
        }

        hubProject.description = project.description
        hubProject.archived = project.archived
        hubProject.owner = projectLead
        return hubProject
    }
}
