// Stand-in for the host's REST resource listing database entities (GET list and one, POST to update one).
package jetbrains.youtrack.gaprest.db.resource

import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.gap.resource.assertSecured
import jetbrains.youtrack.gaprest.RestJson
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping

open class XodusRootEntitySequenceResource(
    val store: TransientEntityStore, val typeMapping: TypeMapping, val securityFilter: (Any) -> Boolean
) {
    open fun getAll(): Sequence<DatabaseEntity> = emptySequence()
    open fun assertUpdateAccess() {}

    private fun find(id: String) = getAll().firstOrNull { RestJson.idOf(it) == id }?.also { assertSecured(it) } ?: throw NotFoundException()

    @GET @Produces("application/json")
    fun list(): String = store.transactional { RestJson.toJson(getAll().filter(securityFilter).toList()) }

    @GET @Path("{id}") @Produces("application/json")
    fun one(@PathParam("id") id: String): String = store.transactional { RestJson.toJson(find(id)) }

    @POST @Path("{id}") @Produces("application/json")
    fun update(@PathParam("id") id: String, body: String?): String = store.transactional {
        assertUpdateAccess()
        find(id).let { assertSecured(it, true); RestJson.update(it, body); RestJson.toJson(it) }
    }
}
