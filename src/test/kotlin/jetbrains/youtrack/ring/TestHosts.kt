/*
 * Starts a Hub server and the host application in the test JVM and gives tests HTTP helpers for
 * both. The lazy context starts Hub first and points the host's ring settings at it through system
 * properties. Only then does it start the host. hubAdmin registers an extra service through Hub's
 * REST API. hub and host both force context, so the first call from any test starts both servers.
 * Every response comes back as a status code paired with a JsonElement.
 */
package jetbrains.youtrack.ring

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import jetbrains.jetpass.server.HubServer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.ring.events.HubRemoteApiSyncService

/** Boots the Hub stand-in and the host with the module once per test JVM, on free loopback ports. */
object TestHosts {
    val hubPort = freePort()
    val hostPort = freePort()
    val hubUrl = "http://127.0.0.1:$hubPort"
    private val http = HttpClient.newHttpClient()

    /**
     * The system properties are set before the host starts so that the host reads ring as enabled
     * and sees Hub's URL.
     */
    val context by lazy {
        HubServer("admin").start(hubPort)
        System.setProperty("jetbrains.youtrack.ring.enabled", "true")
        System.setProperty("jetbrains.youtrack.ring.url", hubUrl)
        jetbrains.youtrack.main.start(hostPort)
    }

    /** Basic credentials of a second trusted service, so that changes made with them are not the module's own. */
    val hubAdmin: String by lazy {
        // Reading context first makes sure Hub is running before the service registration request
        // is sent.
        context
        val s = call("POST", "$hubUrl/api/rest/services", null, """{"name":"Tests","key":"tests"}""").second.asJsonObject
        "${s["id"].asString}:${s["secret"].asString}"
    }

    /**
     * Runs the block in a transaction of the transient store and returns its result.
     */
    fun <T> tx(block: () -> T): T = DnqUtils.getTransientStore().transactional { block() }

    /** One run of the 15-second event sync, as the scheduler runs it. */
    fun sync() = tx { (ServiceLocator.getBean("hubRemoteApiSyncService") as HubRemoteApiSyncService).execute() }

    fun hub(method: String, path: String, body: String? = null) = call(method, "$hubUrl/api/rest/$path", hubAdmin, body)

    /**
     * The also block reads context, so the servers are started even when auth is null.
     */
    fun host(method: String, path: String, auth: String? = "root:root", body: String? = null) =
        call(method, "http://localhost:$hostPort/api/$path", auth.also { context }, body)

    fun call(method: String, url: String, basic: String?, body: String?): Pair<Int, JsonElement> {
        val req = HttpRequest.newBuilder(URI(url)).method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json").header("Accept", "application/json")
        // A value that starts with "Bearer " is sent unchanged. Any other value is taken as
        // login:password and Base64-encoded, so "root:root" becomes "Basic cm9vdDpyb290".
        basic?.let { req.header("Authorization", if (it.startsWith("Bearer ")) it else "Basic " + Base64.getEncoder().encodeToString(it.toByteArray())) }
        val res = http.send(req.build(), HttpResponse.BodyHandlers.ofString())
        // When the body does not parse as JSON, such as a plain-text error page, it is wrapped as
        // {"text": body}. Callers therefore always get JSON back.
        return res.statusCode() to (runCatching { JsonParser.parseString(res.body()) }.getOrNull() ?: JsonObject().apply { addProperty("text", res.body()) })
    }

    /**
     * Binding to port 0 makes the OS pick a free port; use closes the socket and only the number
     * is kept.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }
}
