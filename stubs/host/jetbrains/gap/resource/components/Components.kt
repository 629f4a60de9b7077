// Stand-in for the host REST framework's resource components; the default methods carry the HTTP mapping.
package jetbrains.gap.resource.components

import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import jetbrains.gap.resource.assertSecured
import jetbrains.youtrack.gaprest.RestJson
import kotlin.reflect.KClass

interface EntityGetter<T : Any> {
    val baseType: KClass<out T>
    fun doGet(): T

    @GET @Produces("application/json")
    fun get(): String = doGet().let { assertSecured(it); RestJson.toJson(it) }
}

interface EntityUpdater<T : Any> {
    val baseType: KClass<out T>
    fun doGet(): T
    fun doApply(entity: T): T = entity

    @POST @Produces("application/json")
    fun post(body: String?): String = doGet().let { assertSecured(it, true); RestJson.update(it, body); RestJson.toJson(doApply(it)) }
}

interface SequenceGetter<T : Any> {
    val all: Sequence<T>
    fun getElementResource(element: T): Any

    @GET @Produces("application/json")
    fun list(): String = RestJson.toJson(all.toList())

    @Path("{id}")
    fun element(@PathParam("id") id: String): Any =
        getElementResource(all.firstOrNull { RestJson.idOf(it) == id } ?: RestJson.fromId(javaClass, SequenceGetter::class.java, id))
}
