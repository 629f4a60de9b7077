/*
 * Applies hub project events to local projects. An update rebuilds the hub UUID cache and then
 * copies the archived flag, the icon and the team group name into every local project mapped to
 * the hub project. A removal deletes the project's team group, or, if the group is still used,
 * unlinks it from the hub and adds it to the hub again as a group of its own with its members.
 */
package jetbrains.youtrack.ring.listeners.hub

import com.intellij.hub.core.data.uri.DataURI

import java.io.ByteArrayInputStream

import jetbrains.charisma.service.userGroupService
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.persistent.XdPersistentFile
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.dto.ExportGroupHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.findTeamByProjectUuid
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.hubUuidCache
import jetbrains.youtrack.ring.teamGroup

import kotlinx.dnq.toXd
import kotlinx.dnq.query.toList

class ProjectHubEventListener : FilteringHubEventListener<Project>(true) {
  override fun handleUpdated(event: Event) {
    // The cache is rebuilt first so that getProjects below sees the current mapping.
    hubUuidCache.recalculate()

    val hubProject = ringApi.projectDAO.get(event.targetId)

    hubUuidCache.getProjects(event.targetId).map { entity -> entity.toXd<XdProject>() }.forEach { youtrackProject ->
      youtrackProject.archived = hubProject!!.isArchived

      // The icon is a data URI, and each update that has one stores a new file; without an icon
      // the old one is kept.
      hubProject.icon?.let {
        val dataURI = DataURI(it)
        youtrackProject.icon = XdPersistentFile.new {
          content = ByteArrayInputStream(dataURI.content)
          name = "project.img"
          mimeType = dataURI.mimeType
        }
      }

      if (!hubProject.isGlobal) {
        // For example, a project named Alpha gets its team renamed to "Alpha Team"; global
        // projects are skipped.
        youtrackProject.teamGroup?.let { it.name = "${youtrackProject.name} Team" }
      }
    }
  }

  override fun handleRemoved(event: Event) {
    val team = XdUserGroup.findTeamByProjectUuid(event.targetId)
    if (team != null) {
      if (userGroupService.hasUsages(team.entity)) {
        // The hub link is cleared before the team is sent to the hub again.
        team.hubUuid = null
        hubAdapterFactory.getGroupAdapter(object : ExportGroupHubDtoBuilder() {
          override fun build(entity: XdUserGroup): UserGroupJSON {
            val json = super.build(entity)
            // Members are sent only as users that carry their hub UUID.
            json.users = entity.users.toList().map { user ->
              UserJSON().also {
                it.id = user.hubUuid
              }
            }
            return json
          }
        }).add(team)
      } else {
        team.delete()
      }
    }
  }
}
