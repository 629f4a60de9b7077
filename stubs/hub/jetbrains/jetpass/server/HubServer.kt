// Stand-in for the Hub server: Hub's REST API over in-memory JSON collections, with an event log and OAuth 2.0 tokens.
package jetbrains.jetpass.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.Executors

/** Usage: HubServer <port> [default admin password, "admin" if left out]. Listens on the loopback address only. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: error("Usage: HubServer <port> [default admin password]")
    HubServer(args.getOrElse(1) { "admin" }).start(port)
    println("Hub stand-in listening on http://127.0.0.1:$port")
}

const val GLOBAL = "0"
const val HUB = "0-0-0-0-0"
private val GSON = Gson()
private val COLLECTIONS = listOf("users", "usergroups", "projectteams", "projects", "resources", "roles", "permissions", "services",
    "settings", "authmodules", "keystores", "certificates", "userdetails")
/** Fields that refer to items (stored as {"id": ..}, returned with the item's plain fields), and the collection they refer to. */
private val REFS = mapOf("users" to "users", "groups" to "usergroups", "favoriteProjects" to "projects", "project" to "projects",
    "resources" to "resources", "team" to "projectteams", "owner" to "users", "service" to "services", "permissions" to "permissions",
    "defaultRoles" to "roles", "headerVisibleGroups" to "usergroups", "keyStore" to "keystores", "role" to "roles", "user" to "users",
    "originService" to "services", "authModule" to "authmodules")
private val UNIQUE = mapOf("users" to listOf("login"), "usergroups" to listOf("name"), "projects" to listOf("key", "name"),
    "resources" to listOf("key"), "roles" to listOf("name"), "services" to listOf("key"), "permissions" to listOf("key"),
    "keystores" to listOf("name"), "certificates" to listOf("name"))
/** Fields the server works out when it answers, so a write ignores them. */
private val COMPUTED = mapOf("users" to listOf("transitiveTeams"), "resources" to listOf("project"), "services" to listOf("permissions"))
/** Sub-resources kept as a list field of the parent. */
private val LINKS = mapOf("users/favoriteprojects" to "favoriteProjects", "usergroups/users" to "users", "usergroups/projectroles" to "projectRoles",
    "projectteams/users" to "users", "projectteams/groups" to "groups", "projects/resources" to "resources", "roles/permissions" to "permissions",
    "services/headervisiblegroups" to "headerVisibleGroups", "services/defaultroles" to "defaultRoles")
/** Sub-resources kept in another collection with a reference to the parent; OWNED ones go when their parent goes. */
private val CHILDREN = mapOf("users/userdetails" to ("userdetails" to "user"), "services/resources" to ("resources" to "service"),
    "services/permissions" to ("permissions" to "service"))
private val OWNED = mapOf("users" to ("userdetails" to "user"), "projects" to ("projectteams" to "project"))
private val TERM = Regex("""(not\s+)?([\w$]+)\s*:\s*(\{[^}]*}|\S+)|\bor\b|\band\b""", RegexOption.IGNORE_CASE)

class HubError(val status: Int, message: String) : RuntimeException(message)

/** A service (by id and secret, or by its token), a user (by login and password, or by token), or nobody. */
private class Caller(val service: JsonObject? = null, val user: JsonObject? = null, val token: JsonObject? = null) {
    val author get() = service?.str("id")
}

private fun JsonElement?.obj() = this?.takeIf { it.isJsonObject }?.asJsonObject
private fun JsonElement?.idOrNull() = obj()?.str("id")
private fun JsonObject.str(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString
private fun JsonObject.bool(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean
private fun JsonObject.refId(k: String) = get(k).idOrNull()
private fun JsonObject.list(k: String) = get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.obj() } ?: emptyList()
private fun JsonObject.refIds(k: String) = list(k).mapNotNull { it.str("id") }
private fun ref(id: String) = obj("id" to id)
private fun refs(ids: Iterable<String>) = JsonArray().apply { ids.forEach { add(ref(it)) } }
private fun array(items: Iterable<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }
private fun obj(vararg p: Pair<String, Any?>) = JsonObject().apply { p.forEach { (k, v) -> if (v != null) add(k, v as? JsonElement ?: GSON.toJsonTree(v)) } }
private fun String.decoded() = URLDecoder.decode(this, Charsets.UTF_8)
private fun form(s: String?) = s.orEmpty().split('&').filter { it.isNotEmpty() }
    .associate { it.substringBefore('=').decoded() to it.substringAfter('=', "").decoded() }.toMutableMap()
private fun basic(header: String?) = header?.takeIf { it.startsWith("Basic ") }
    ?.let { String(Base64.getDecoder().decode(it.substring(6).trim())) }?.let { it.substringBefore(':') to it.substringAfter(':') }
fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

class HubServer(adminPassword: String) {
    private val data = COLLECTIONS.associateWith { LinkedHashMap<String, JsonObject>() }
    private val events = ArrayList<JsonObject>()
    private val tokens = HashMap<String, JsonObject>()

    init {
        put("services", obj("id" to HUB, "key" to HUB, "name" to "Hub", "applicationName" to "Hub", "trusted" to true,
            "secret" to UUID.randomUUID().toString(), "redirectUris" to JsonArray()))
        val read = put("permissions", obj("key" to "hub-read", "name" to "Read Hub data", "service" to ref(HUB)))
        val admin = put("permissions", obj("key" to "hub-admin", "name" to "Administer Hub", "service" to ref(HUB)))
        val roles = listOf("System Admin" to listOf(read, admin), "Project Admin" to listOf(read), "Developer" to listOf(read), "Observer" to listOf(read))
            .map { (name, perms) -> put("roles", obj("name" to name, "key" to name.lowercase().replace(' ', '-'), "permissions" to refs(perms))) }
        val team = UUID.randomUUID().toString()
        put("projects", obj("id" to GLOBAL, "key" to "GLOBAL", "name" to "Global", "global" to true, "archived" to false, "team" to ref(team), "resources" to JsonArray()))
        put("projectteams", obj("id" to team, "name" to "Global Team", "project" to ref(GLOBAL), "users" to JsonArray(), "groups" to JsonArray(), "projectRoles" to JsonArray()))
        put("usergroups", obj("name" to "All Users", "description" to "Every registered user", "root" to true, "autoJoin" to false, "projectRoles" to JsonArray()))
        val now = GSON.toJsonTree(Calendar.getInstance())
        put("users", obj("login" to "guest", "name" to "Guest", "guest" to true, "banned" to false, "creationTime" to now, "projectRoles" to JsonArray()))
        val adminUser = put("users", obj("login" to "admin", "name" to "default_admin_name", "guest" to false, "banned" to false, "creationTime" to now,
            "projectRoles" to array(listOf(obj("project" to ref(GLOBAL), "role" to ref(roles[0]))))))
        val core = put("authmodules", obj("\$type" to "CoreauthmoduleJSON", "name" to "Hub", "type" to "Build-in Authorization", "disabled" to false))
        put("userdetails", obj("\$type" to "LoginuserdetailsJSON", "login" to "admin", "password" to obj("hashedValue" to sha256(adminPassword)),
            "user" to ref(adminUser), "authModule" to ref(core)))
        put("settings", obj("\$type" to "PublicSettingsJSON", "type" to "public", "locale" to obj("name" to "en_US", "language" to "en", "region" to "US"),
            "emailVerificationRequired" to false, "companyLogo" to "", "hubMottoHidden" to false))
        put("settings", obj("\$type" to "LicenseSettingsImpl", "type" to "license", "service" to ref(HUB), "licenseName" to "", "licenseKey" to ""))
        put("settings", obj("\$type" to "SmtpSettingsJSON", "type" to "smtp", "enabled" to false))
        put("settings", obj("\$type" to "JabberSettingsJSON", "type" to "jabber", "enabled" to false))
    }

    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { handle(it) }
        executor = Executors.newCachedThreadPool()
        start()
    }

    private fun put(c: String, o: JsonObject): String {
        val id = o.str("id") ?: UUID.randomUUID().toString()
        o.addProperty("id", id)
        coll(c)[id] = o
        return id
    }

    private fun coll(c: String?) = data[c] ?: throw HubError(404, "Not found: $c")
    private fun item(c: String, id: String?) = id?.let { coll(c)[it] } ?: throw HubError(404, "No $c item with id $id")
    private fun find(id: String) = data.values.firstNotNullOfOrNull { it[id] }
    private fun children(c: String, field: String, id: String) = coll(c).values.filter { it.refId(field) == id }

    private fun handle(ex: HttpExchange) {
        var status = 200
        val answer: JsonElement? = try {
            val path = ex.requestURI.rawPath
            if (!path.startsWith("/api/rest/")) throw HubError(404, "Not found: $path")
            val parts = path.removePrefix("/api/rest/").split('/').filter { it.isNotEmpty() }.map { it.decoded() }
            val params = form(ex.requestURI.rawQuery)
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            var body = JsonObject()
            if (ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded")) params.putAll(form(text))
            else if (text.isNotBlank()) body = JsonParser.parseString(text).asJsonObject
            synchronized(this) { route(ex.requestMethod, parts, params, body, ex.requestHeaders.getFirst("Authorization")) }
        } catch (e: Exception) {
            status = if (e is HubError) e.status else if (e is JsonParseException || e is IllegalStateException) 400 else 500
            obj("error" to (if (status == 401) "invalid_client" else if (status == 403) "invalid_grant" else "error"), "error_code" to status,
                "error_description" to (e.message ?: e.toString()))
        }
        val bytes = answer?.toString()?.toByteArray() ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", "application/json;charset=UTF-8")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(m: String, p: List<String>, q: Map<String, String>, body: JsonObject, header: String?): JsonElement? {
        val c = p.getOrNull(0)
        val id = p.getOrNull(1)
        val sub = p.getOrNull(2)
        if (c == "credentials") return obj("status" to credentials(header))
        if (c == "oauth2" && id == "token" && m == "POST") return token(q, header)
        val caller = caller(header)
        if (c == "oauth2" && id == "tokeninfo") return caller.token ?: throw HubError(401, "No token given")
        if (c == "users" && sub == "permanenttokens" && m == "POST") {
            item("users", id)
            if (caller.user?.str("id") != id) allow(caller, m, c, id)
            return obj("token" to issue("perm:", id, caller.author, null).str("accessToken"))
        }
        allow(caller, m, c, id)
        return when {
            c == "events" -> obj("total" to events.size, "items" to events.drop(q["after"]?.toInt() ?: 0).take(q["top"]?.toInt() ?: Int.MAX_VALUE))
            c == "import" && id == "users" -> obj("items" to array(body.list("users").map { u ->
                try { obj("id" to create("users", u, caller).str("id")) } catch (e: HubError) { obj("message" to e.message) }
            }))
            c == "users" && id == "merge" -> mergeUsers(body, caller)
            c == "users" && sub == "grants" -> grants(id!!)
            sub != null -> subresource(m, c!!, id!!, sub, p.getOrNull(3), q, body, caller)
            id == null && m == "GET" -> page(c!!, q, coll(c).values)
            id == null && m == "POST" -> create(c!!, body, caller)
            m == "GET" -> view(c!!, item(c, id))
            m == "POST" || m == "PUT" -> update(c!!, id!!, body, caller)
            m == "DELETE" -> null.also { delete(c!!, id!!, caller) }
            else -> throw HubError(405, "Method $m not allowed")
        }
    }

    // --- authentication and authorisation

    private fun credentials(header: String?): String {
        val (id, secret) = basic(header) ?: return "SERVICE_CREDENTIALS_UNDEFINED"
        val service = coll("services")[id] ?: return "SERVICE_NOT_REGISTERED"
        return if (service.str("secret") != secret) "SERVICE_WRONG_SECRET" else if (service.bool("trusted") == false) "SERVICE_NOT_VERIFIED" else "OK"
    }

    private fun caller(header: String?): Caller {
        if (header == null) return Caller()
        basic(header)?.let { (id, secret) ->
            val service = coll("services")[id] ?: return Caller(user = login(id, secret) ?: throw HubError(401, "Invalid credentials"))
            return if (service.str("secret") == secret) Caller(service) else throw HubError(401, "Wrong service secret")
        }
        val token = tokens[header.removePrefix("Bearer ").trim()]?.takeIf { header.startsWith("Bearer ") } ?: throw HubError(401, "Invalid token")
        val user = token.str("user")?.let { coll("users")[it] ?: throw HubError(401, "The token's user is gone") }
        return Caller(token.str("client")?.let { coll("services")[it] }, user, token)
    }

    /** Anybody may register a service; a user may read, and write with the Hub admin permission; a service needs to be trusted, except on itself. */
    private fun allow(caller: Caller, m: String, c: String?, id: String?) {
        val user = caller.user
        val service = caller.service
        when {
            user != null -> if (m != "GET" && !isAdmin(user.str("id")!!)) throw HubError(403, "${user.str("login")} may not change Hub data")
            service != null -> if (service.bool("trusted") == false && !(c == "services" && id == service.str("id"))) throw HubError(403, "Service ${service.str("name")} is not trusted")
            !(m == "POST" && c == "services" && id == null) -> throw HubError(401, "Authentication required")
        }
    }

    private fun login(name: String?, password: String?): JsonObject? {
        val hash = sha256(password ?: return null)
        return coll("userdetails").values.filter { it.str("login").equals(name, true) && it.get("password").obj()?.str("hashedValue") == hash }
            .firstNotNullOfOrNull { d -> d.refId("user")?.let { coll("users")[it] } }?.takeIf { it.bool("banned") != true }
    }

    private fun token(q: Map<String, String>, header: String?): JsonObject {
        val (id, secret) = basic(header) ?: (q["client_id"] to q["client_secret"])
        val client = id?.let { coll("services")[it] }?.takeIf { it.str("secret") == secret } ?: throw HubError(401, "Invalid client credentials")
        // Only the password and client_credentials grants are handled here, and any other grant
        // type, such as authorization_code or refresh_token, ends in a 400, unlike Hub, which also
        // accepts those grants.
        val user = when (q["grant_type"]) {
            "password" -> login(q["username"], q["password"]) ?: throw HubError(403, "Invalid resource owner credentials")
            "client_credentials" -> null
            else -> throw HubError(400, "Unsupported grant type ${q["grant_type"]}")
        }
        return issue("", user?.str("id"), client.str("id"), q["scope"])
    }

    private fun issue(prefix: String, user: String?, client: String?, scope: String?): JsonObject {
        // Tokens issued here carry no expiry. Because this map is only ever added to, they stay
        // valid until the process stops, unlike Hub's ordinary access tokens, which expire.
        val token = prefix + UUID.randomUUID()
        return obj("accessToken" to token, "tokenType" to "Bearer", "user" to user, "client" to client, "scope" to scope).also { tokens[token] = it }
    }

    // --- roles and permissions: a user's own, their groups' (All Users holds everyone but the guest) and their teams'

    private fun members(c: String, o: JsonObject): Set<String> = when {
        c == "projectteams" -> o.refIds("users").toSet() + o.refIds("groups").flatMap { g -> coll("usergroups")[g]?.let { members("usergroups", it) }.orEmpty() }
        c == "usergroups" && o.bool("root") == true -> coll("users").values.filter { it.bool("guest") != true }.mapNotNull { it.str("id") }.toSet()
        c == "usergroups" -> o.refIds("users").toSet()
        else -> emptySet()
    }

    private fun holding(c: String, uid: String) = coll(c).values.filter { uid in members(c, it) }

    private fun grants(uid: String): JsonObject {
        val holders = listOf(item("users", uid)) + holding("usergroups", uid) + holding("projectteams", uid)
        val roles = LinkedHashMap<String, MutableSet<String>>()
        val permissions = LinkedHashMap<String, MutableSet<String>>()
        holders.flatMap { it.list("projectRoles") }.mapNotNull { pr -> pr.refId("role")?.let { r -> pr.refId("project")?.let { r to it } } }
            .sortedBy { coll("projects")[it.second]?.str("name").orEmpty().lowercase() }
            .forEach { (r, project) ->
                roles.getOrPut(r) { LinkedHashSet() }.add(project)
                coll("roles")[r]?.refIds("permissions")?.forEach { permissions.getOrPut(it) { LinkedHashSet() }.add(project) }
            }
        return obj("roles" to roles, "permissions" to permissions)
    }

    private fun isAdmin(uid: String) = grants(uid).get("permissions").obj()!!.entrySet()
        .any { (p, projects) -> coll("permissions")[p]?.str("key") == "hub-admin" && projects.asJsonArray.any { it.asString == GLOBAL } }

    // --- reading: queries, pages and the view of an item

    private fun page(c: String, q: Map<String, String>, items: Collection<JsonObject>): JsonObject {
        val query = q["query"]?.let { parse(it) }
        // No fields parameter is read here, so each item comes back with every stored field and
        // its references expanded, unlike Hub, which returns the fields a request names.
        val found = items.map { view(c, it) }.filter { query == null || query(it) }.filter { q["archived"] != "false" || it.bool("archived") != true }
        return obj("total" to found.size, "items" to found.drop(q["skip"]?.toInt() ?: 0).take(q["top"]?.toInt() ?: Int.MAX_VALUE))
    }

    /** Terms "[not] field: value" or "field: {value with spaces}", joined by "and" (or nothing) and "or". */
    private fun parse(query: String): (JsonObject) -> Boolean {
        val alternatives = mutableListOf(mutableListOf<(JsonObject) -> Boolean>())
        for (m in TERM.findAll(query)) {
            when {
                m.value.equals("or", true) -> alternatives.add(mutableListOf())
                m.value.equals("and", true) -> {}
                else -> {
                    val negated = m.groups[1] != null
                    val field = m.groupValues[2]
                    val value = m.groupValues[3].removeSurrounding("{", "}")
                    alternatives.last().add { o -> hits(o.get(field) ?: o.get(field + "s"), value) != negated }
                }
            }
        }
        return { o -> alternatives.any { terms -> terms.all { it(o) } } }
    }

    /** A value matches itself, an item by its id, key, name or login, and a list when one element does. */
    private fun hits(e: JsonElement?, value: String): Boolean = when {
        e == null -> false
        e.isJsonArray -> e.asJsonArray.any { hits(it, value) }
        e.isJsonObject -> listOf("id", "key", "name", "login").any { e.asJsonObject.str(it).equals(value, true) }
        e.isJsonPrimitive -> e.asString.equals(value, true)
        else -> false
    }

    private fun view(c: String, o: JsonObject): JsonObject {
        val v = o.deepCopy().apply { remove("secret"); if (c == "userdetails") remove("password") }
        val id = o.str("id")!!
        when (c) {
            "users" -> {
                v.add("groups", refs(holding("usergroups", id).mapNotNull { it.str("id") }))
                v.add("transitiveTeams", refs(holding("projectteams", id).mapNotNull { it.str("id") }))
                v.add("details", array(children("userdetails", "user", id).map { view("userdetails", it) }))
            }
            "usergroups", "projectteams" -> v.add("users", refs(members(c, o)))
            "resources" -> coll("projects").values.firstOrNull { id in it.refIds("resources") }?.let { v.add("project", ref(it.str("id")!!)) }
            "services" -> v.add("permissions", refs(children("permissions", "service", id).mapNotNull { it.str("id") }))
        }
        return expand(v)
    }

    /** Replaces references by the plain fields of the items they refer to. */
    private fun expand(o: JsonObject): JsonObject {
        for (k in o.keySet().toList()) {
            val v = o.get(k)
            when {
                k in REFS && v.isJsonArray -> o.add(k, array(v.asJsonArray.mapNotNull { it.idOrNull() }.map { shallow(it) }))
                k in REFS && v.isJsonObject -> v.idOrNull()?.let { o.add(k, shallow(it)) }
                v.isJsonObject -> expand(v.asJsonObject)
                v.isJsonArray -> v.asJsonArray.mapNotNull { it.obj() }.forEach { expand(it) }
            }
        }
        return o
    }

    private fun shallow(id: String) = JsonObject().also { s ->
        (find(id) ?: ref(id)).entrySet().filter { (k, v) -> v.isJsonPrimitive && k != "secret" || k == "aliases" }.forEach { (k, v) -> s.add(k, v.deepCopy()) }
    }

    // --- writing: every change goes through save(), which logs the event

    private fun create(c: String, body: JsonObject, caller: Caller): JsonObject {
        val o = body.deepCopy()
        val id = o.str("id")?.takeIf { it.isNotBlank() && find(it) == null } ?: UUID.randomUUID().toString()
        o.addProperty("id", id)
        val groups = if (c == "users") o.remove("groups") else null
        val details = if (c == "users") o.remove("details") else null
        COMPUTED[c]?.forEach { o.remove(it) }
        fun default(k: String, v: Any) { if (!o.has(k)) o.add(k, GSON.toJsonTree(v)) }
        when (c) {
            "users" -> { default("banned", false); default("guest", false); default("creationTime", Calendar.getInstance()) }
            "projects" -> { default("archived", false); default("global", false) }
            "services" -> { default("trusted", true); default("secret", UUID.randomUUID().toString()) }
            "certificates" -> default("disabled", false)
            "userdetails" -> caller.author?.let { default("originService", ref(it)) }
        }
        cascade(o, caller)
        normalize(o)
        checkUnique(c, o, id)
        val team = UUID.randomUUID().toString()
        if (c == "projects") o.add("team", ref(team))
        save(c, id, o, caller)
        if (c == "projects") save("projectteams", team, obj("id" to team, "name" to "${o.str("name")} Team", "project" to ref(id),
            "users" to JsonArray(), "groups" to JsonArray(), "projectRoles" to JsonArray()), caller)
        if (c == "users") {
            joinGroups(id, ids(groups) + coll("usergroups").values.filter { it.bool("autoJoin") == true }.mapNotNull { it.str("id") }, caller)
            details?.let { setDetails(id, it, caller) }
        }
        return view(c, item(c, id)).also { if (c == "services") it.addProperty("secret", o.str("secret")) }
    }

    private fun update(c: String, id: String, body: JsonObject, caller: Caller): JsonObject {
        val current = item(c, id)
        val o = body.deepCopy().apply { remove("id"); remove("\$type") }
        val groups = if (c == "users") o.remove("groups") else null
        val details = if (c == "users") o.remove("details") else null
        COMPUTED[c]?.forEach { o.remove(it) }
        cascade(o, caller)
        normalize(o)
        if (o.has("defaultRoles")) o.add("defaultRoles", refs((current.refIds("defaultRoles") + o.refIds("defaultRoles")).distinct()))
        val next = deepMerge(current.deepCopy(), o)
        checkUnique(c, next, id)
        save(c, id, next, caller)
        groups?.let { joinGroups(id, ids(it), caller) }
        details?.let { setDetails(id, it, caller) }
        return view(c, item(c, id))
    }

    private fun delete(c: String, id: String, caller: Caller) {
        item(c, id)
        OWNED[c]?.let { (child, field) -> children(child, field, id).forEach { delete(child, it.str("id")!!, caller) } }
        save(c, id, null, caller)
        relinkAll(id, null, caller)
    }

    private fun save(c: String, id: String, new: JsonObject?, caller: Caller) {
        val old = coll(c)[id]
        val before = old?.let { members(c, it) }.orEmpty()
        if (new == null) coll(c).remove(id) else coll(c)[id] = new
        val changes = diff(old ?: JsonObject(), new ?: JsonObject())
        if (old != null && new != null && changes.isEmpty) return
        event(if (old == null) "added" else if (new == null) "removed" else "updated", c, id, caller, if (old != null && new != null) changes else JsonArray())
        val after = new?.let { members(c, it) }.orEmpty()
        val field = if (c == "usergroups") "groups" else "teams"
        ((before - after) + (after - before)).filter { coll("users")[it] != null }
            .forEach { event("updated", "users", it, caller, array(listOf(obj("fieldName" to field)))) }
    }

    private fun event(type: String, c: String, id: String, caller: Caller, changes: JsonArray) {
        events.add(obj("id" to events.size + 1, "type" to type, "targetType" to c, "targetId" to id, "author" to caller.author,
            "changes" to changes, "timestamp" to System.currentTimeMillis()))
    }

    /** The fields that differ; an embedded object that differs is reported with the changes of its own fields. */
    private fun diff(a: JsonObject, b: JsonObject): JsonArray = JsonArray().also { out ->
        for (k in a.keySet() + b.keySet()) {
            val x = a.get(k)
            val y = b.get(k)
            if (x == y) continue
            out.add(if (k !in REFS && x.obj() != null && y.obj() != null) obj("\$type" to "AggregationChange", "fieldName" to k, "childChanges" to diff(x.obj()!!, y.obj()!!))
                    else obj("fieldName" to k))
        }
    }

    private fun deepMerge(into: JsonObject, from: JsonObject): JsonObject {
        for ((k, v) in from.entrySet()) {
            when {
                v.isJsonNull -> into.remove(k)
                k !in REFS && v.isJsonObject && into.get(k).obj() != null -> deepMerge(into.get(k).obj()!!, v.asJsonObject)
                else -> into.add(k, v)
            }
        }
        return into
    }

    /** Keeps only the ids of referred items. */
    private fun normalize(o: JsonObject): JsonObject {
        for (k in o.keySet().toList()) {
            val v = o.get(k)
            when {
                k in REFS && v.isJsonArray -> o.add(k, refs(v.asJsonArray.mapNotNull { it.idOrNull() }.distinct()))
                k in REFS -> v.idOrNull()?.let { o.add(k, ref(it)) } ?: o.remove(k)
                v.isJsonObject -> normalize(v.asJsonObject)
                v.isJsonArray -> v.asJsonArray.mapNotNull { it.obj() }.forEach { normalize(it) }
            }
        }
        return o
    }

    private fun checkUnique(c: String, o: JsonObject, id: String) {
        for (f in UNIQUE[c].orEmpty()) {
            val v = o.str(f) ?: continue
            // A permission key is unique within its service.
            if (coll(c).values.any { it.str("id") != id && it.str(f).equals(v, true) && (c != "permissions" || it.refId("service") == o.refId("service")) }) throw HubError(409, "A $c item with $f '$v' already exists")
        }
    }

    private fun ids(e: JsonElement?) = e?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.idOrNull() }.orEmpty()

    /** Service default roles come with their fields: each is created, or updated when its id, key or name is known. */
    private fun cascade(o: JsonObject, caller: Caller) {
        val roles = o.get("defaultRoles")?.takeIf { it.isJsonArray } ?: return
        o.add("defaultRoles", refs(roles.asJsonArray.mapNotNull { it.obj() }.map { upsertRole(it, caller) }))
    }

    private fun upsertRole(r: JsonObject, caller: Caller): String {
        val known = r.str("id")?.let { coll("roles")[it] }
            ?: coll("roles").values.firstOrNull { x -> listOf("key", "name").any { f -> r.str(f) != null && r.str(f).equals(x.str(f), true) } }
        return (if (known == null) create("roles", r, caller) else update("roles", known.str("id")!!, r, caller)).str("id")!!
    }

    /** A user's groups sent with the user are joined; leaving a group takes its own removal (usergroups/{id}/users/{user}). */
    private fun joinGroups(uid: String, groups: Collection<String>, caller: Caller) {
        for (g in coll("usergroups").values.toList().filter { it.bool("root") != true && it.str("id") in groups }) {
            val users = g.refIds("users")
            if (uid !in users) save("usergroups", g.str("id")!!, g.deepCopy().apply { add("users", refs(users + uid)) }, caller)
        }
    }

    /** A user's details in one auth module are matched by id, or by kind and login, so sending them again updates them. */
    private fun setDetails(uid: String, details: JsonElement, caller: Caller) = details.asJsonArray.mapNotNull { it.obj() }.forEach { d ->
        val o = d.deepCopy().apply { add("user", ref(uid)) }
        val known = o.str("id")?.let { coll("userdetails")[it] }
            ?: children("userdetails", "user", uid).firstOrNull { it.str("\$type") == o.str("\$type") && it.str("login") == o.str("login") }
        if (known != null) update("userdetails", known.str("id")!!, o, caller) else create("userdetails", o, caller)
    }

    private fun mergeUsers(body: JsonObject, caller: Caller): JsonObject {
        val ids = body.refIds("users").filter { coll("users")[it] != null }.distinct()
        val survivor = ids.lastOrNull() ?: throw HubError(404, "None of the users to merge exists")
        for (other in ids - survivor) {
            val s = item("users", survivor)
            val o = item("users", other)
            val merged = s.deepCopy()
            for (k in listOf("projectRoles", "favoriteProjects", "vcsUserNames", "aliases")) merged.add(k, array((s.list(k) + o.list(k)).distinct()))
            merged.getAsJsonArray("aliases").add(obj("id" to other, "action" to "MERGE"))
            save("users", survivor, merged, caller)
            relinkAll(other, survivor, caller)
            delete("users", other, caller)
        }
        val changes = obj("login" to body.str("login"), "name" to body.str("name"), "profile" to obj(
            "email" to body.str("email")?.let { obj("email" to it) }, "jabber" to body.str("jabber")?.let { obj("jabber" to it) }))
        val next = deepMerge(item("users", survivor).deepCopy(), changes)
        checkUnique("users", next, survivor)
        save("users", survivor, next, caller)
        return view("users", next)
    }

    private fun relinkAll(from: String, to: String?, caller: Caller) {
        for ((c, items) in data) for (o in items.values.toList()) {
            val copy = o.deepCopy()
            if (relink(copy, from, to)) save(c, copy.str("id")!!, copy, caller)
        }
    }

    /** Points references to [from] at [to]; with no [to] drops them, and the embedded items (project roles) holding them. */
    private fun relink(o: JsonObject, from: String, to: String?): Boolean {
        var changed = false
        for (k in o.keySet().toList()) {
            val v = o.get(k)
            if (k in REFS && (v.idOrNull() == from || v.isJsonArray && v.asJsonArray.any { it.idOrNull() == from })) {
                changed = true
                if (v.isJsonArray) o.add(k, refs(v.asJsonArray.mapNotNull { it.idOrNull() }.mapNotNull { if (it == from) to else it }.distinct()))
                else if (to == null) o.remove(k) else o.add(k, ref(to))
            } else if (v.isJsonObject) {
                changed = relink(v.asJsonObject, from, to) || changed
            } else if (v.isJsonArray) {
                val keep = v.asJsonArray.filterNot { e -> to == null && e.obj()?.entrySet()?.any { (r, x) -> r in REFS && x.idOrNull() == from } == true }
                if (keep.size < v.asJsonArray.size()) { changed = true; o.add(k, array(keep)) }
                keep.mapNotNull { it.obj() }.forEach { changed = relink(it, from, to) || changed }
            }
        }
        return changed
    }

    private fun subresource(m: String, c: String, id: String, sub: String, subId: String?, q: Map<String, String>, body: JsonObject, caller: Caller): JsonElement? {
        val parent = item(c, id)
        CHILDREN["$c/$sub"]?.let { (child, field) ->
            return when {
                m == "GET" && subId == null -> page(child, q, children(child, field, id))
                m == "GET" -> view(child, children(child, field, id).firstOrNull { it.str("id") == subId } ?: throw HubError(404, "No $child item with id $subId"))
                m == "POST" -> create(child, body.deepCopy().apply { add(field, ref(id)) }, caller)
                else -> throw HubError(405, "Method $m not allowed")
            }
        }
        val field = LINKS["$c/$sub"] ?: throw HubError(404, "Not found: $c/$id/$sub")
        val target = REFS[field]
        if (m == "GET" && target != null) return page(target, q, parent.refIds(field).mapNotNull { coll(target)[it] })
        val items = parent.list(field).toMutableList<JsonElement>()
        val element = when (m) {
            "POST" -> when {
                target == null -> normalize(body.deepCopy())
                field == "defaultRoles" -> ref(upsertRole(body, caller))
                else -> ref(item(target, body.str("id")).str("id")!!)
            }.also { if (it !in items) items.add(it) }
            "DELETE" -> null.also { if (!items.removeIf { it.idOrNull() == subId || it.obj()?.refId("role") == subId }) throw HubError(404, "No $sub item with id $subId") }
            else -> throw HubError(405, "Method $m not allowed")
        }
        save(c, id, parent.deepCopy().apply { add(field, array(items)) }, caller)
        return element?.let { if (target != null) view(target, item(target, it.idOrNull())) else it }
    }
}
