/*
 * Serves the single HubIntegrationSettings entity as JSON at admin/hub/settings, with the generic
 * singleton base class doing the work.
 */
package jetbrains.youtrack.ring.rest

import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.YouTrackSingletonResource
import jetbrains.youtrack.ring.persistence.ringSettings

import org.springframework.stereotype.Component

@Component
@LocalScoped
@RestInternal
@Path("admin/hub/settings")
@Produces(MediaType.APPLICATION_JSON)
class HubIntegrationSettingsResource : YouTrackSingletonResource<HubIntegrationSettings>(HubIntegrationSettings::class) {
    /**
     * Casts the current ringSettings entity to TransientEntity; a different entity type would
     * cause a ClassCastException here.
     */
    val value: TransientEntity
        get() = ringSettings.entity as TransientEntity
}
