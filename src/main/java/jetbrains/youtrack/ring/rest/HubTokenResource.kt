/*
 * Exposes a POST endpoint that checks the Hub token from the Authorization header and, for a
 * non-guest current user with a Hub UUID, pulls that user from Hub and syncs the local copy.
 * postToken picks the outcome, and syncUser does the sync with thread-level notifications, rules
 * and event listeners muted. ResponseBuilder turns the collected status and message into a small
 * JSON body. Any exception during resolution or sync becomes a FORBIDDEN response and a warning
 * log.
 */
package jetbrains.youtrack.ring.rest

import javax.ws.rs.HeaderParam
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.persistent.systemApplyEventMarker
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.jetpass.api.authority.User
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.config.persistentDataEnvironment
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.maintenance.eventIssueListener
import jetbrains.youtrack.ring.sync.RingUser

import mu.KLogging

import org.springframework.stereotype.Component

@RestInternal
@Component
@Path("/token")
@Produces(MediaType.APPLICATION_JSON)
class HubTokenResource : Resource<Entity> {
    @POST
    fun postToken(@HeaderParam("Authorization") authHeader: String?): Response {
        val response = ResponseBuilder()

        try {
            if (hubUuidResolver.resolveUserByAuthHeader(authHeader) == null) {
                response.message = "Hub token is missing or invalid"
                response.status = Response.Status.FORBIDDEN
            } else {
                // A valid token that still leaves a guest as the current user only changes the
                // message, and the status stays OK; a user without a Hub UUID skips the sync
                // silently.
                if (currentUser.get() != null && !currentUser.isGuest) {
                    currentUser.get().hubUuid?.let {
                        syncUser(it)
                    }
                } else {
                    response.message = "Authenticated as guest user"
                }
            }
        } catch (e: Exception) {
            // Falls back to the exception class name because the message field is a non-null
            // String.
            response.message = e.message ?: e.javaClass.name
            response.status = Response.Status.FORBIDDEN
            logger.warn("Can't authorize user by Hub token", e)
        }

        return response.build()
    }

    private fun syncUser(uuid: String) {
        try {
            HubReplicatingMarker.suspendRingNotificationsForThread()
            ruleEngine.addIgnoreThread()
            systemApplyEventMarker.add()
            eventIssueListener.addIgnoreThread()

            val remoteUser: User? = ringApi.userDAO[uuid]
            // If Hub returns no user for the UUID, the sync object is built from the UUID alone.
            val sync = remoteUser?.let { RingUser(it) } ?: RingUser(uuid)

            val env = persistentDataEnvironment.environmentConfig
            // In a read-only environment only a missing user is created and nothing is flushed;
            // otherwise the user is re-synced and the change is flushed at once.
            if (env.envIsReadonly) {
                sync.resolveOrSyncIfMissing()
            } else {
                sync.resolveAndSync()
                flush()
            }
        } finally {
            HubReplicatingMarker.resumeRingNotificationsForThread()
            ruleEngine.removeIgnoreThread()
            systemApplyEventMarker.remove()
            eventIssueListener.removeIgnoreThread()
        }
    }

    class ResponseBuilder {
        var status = Response.Status.OK
        var message = "User sync has revealed no issues"

        /**
         * Example: status FORBIDDEN and message Hub token is missing or invalid give
         * {"authenticated": "false", "message": "Hub token is missing or invalid"}, with
         * authenticated written as a quoted string, not a JSON boolean.
         */
        fun build(): Response = StringBuilder("{\n")
                .also {
                    it.append("\"authenticated\": \"").append(status == Response.Status.OK).append("\",\n")
                    it.append("\"message\": \"").append(escape(message)).append("\"")
                    it.append("}")
                }
                .toString()
                .let {
                    Response
                            .status(status)
                            .entity(it)
                            .build()
                }

        // Keeps the message a valid JSON string value
        private fun escape(value: String): String = value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
    }

    companion object : KLogging()
}
