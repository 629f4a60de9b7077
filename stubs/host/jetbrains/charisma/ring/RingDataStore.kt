// Stand-in for the host's store of Hub ids: a project's Hub project is the one holding its Hub resource.
package jetbrains.charisma.ring

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.xodus.lang.get
import jetbrains.youtrack.api.ring.RingAPI

object ringDataStore {
    fun getProjectRingId(project: Entity): String? {
        val resourceId = project["\$\$hubId\$\$"] ?: return null
        return (ServiceLocator.getBean("ringApi") as RingAPI).projectDAO.getAllItems(true)
            .firstOrNull { p -> p.resources.any { it.id == resourceId } }?.id
    }
}
