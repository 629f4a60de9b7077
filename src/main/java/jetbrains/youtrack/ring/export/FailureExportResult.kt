/*
 * Represents a failed Hub export: hasError is always true and there is never a Hub UUID. On
 * construction it derives hubMessage. For a WebApplicationException this is the response body,
 * reformatted if it is JSON; otherwise it is the exception message. It then writes the message,
 * and any non-null hubMessage, to persistentLog as warnings.
 */
package jetbrains.youtrack.ring.export

import com.google.gson.JsonParser
import javax.ws.rs.WebApplicationException
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.ring.persistence.persistentLog

class FailureExportResult(override val message: String, override val exception: Exception) : HubExportResult {

    override val hubMessage: String?

    init {
        hubMessage = if (exception is WebApplicationException) {
            tryToParseJson(exception.response.readEntity(String::class.java))
        } else {
            exception.message
        }
        persistentLog.warn(message)
        if (hubMessage != null) {
            persistentLog.warn(hubMessage)
        }
    }

    override fun hasError(): Boolean {
        return true
    }

    override fun getHubUuid(): Void? {
        return null
    }

    /**
     * For the body {"error_code":5,"error_description":"bad"} this gives Error code 5: "bad",
     * since JsonElement prints in JSON form. A missing key prints null. Bodies not starting with
     * "{", or failing to parse, are returned unchanged.
     */
    private fun tryToParseJson(message: String): String {
        try {
            if (message.startsWith("{")) {
                val root = JsonParser().parse(message).asJsonObject
                return "Error code ${root.get("error_code")}: ${root.get("error_description")}"
            }
        } catch (e: Exception) {
            // well, not a json
        }
        return message
    }
}
