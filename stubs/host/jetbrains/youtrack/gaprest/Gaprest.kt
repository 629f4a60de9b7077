// Stand-in for the host's REST layer over the database (jetbrains.youtrack.gaprest) and its JSON mapping.
package jetbrains.youtrack.gaprest

import com.google.gson.Gson
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Produces
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.assertSecured
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import kotlin.reflect.KClass

val transientEntityStore: TransientEntityStore get() = DnqUtils.getTransientStore()

@Target(AnnotationTarget.CLASS)
annotation class RestInternal

/** A resource with one entity, built fresh on each request. */
open class YouTrackSingletonResource<T : Any>(private val type: KClass<T>) {
    private fun instance(): T = type.java.getDeclaredConstructor().newInstance()

    @GET @Produces("application/json")
    fun get(): String = transientEntityStore.transactional { instance().let { assertSecured(it); RestJson.toJson(it) } }

    @POST @Produces("application/json")
    fun post(body: String?): String = transientEntityStore.transactional {
        instance().let { assertSecured(it, true); RestJson.update(it, body); RestJson.toJson(it) }
    }
}

/** The fields posted to a REST entity. */
class PostedEntity(val fields: Map<String, Any?>) : Entity

/** JSON of REST entities: every public getter that the entity's own classes declare. */
object RestJson {
    private val gson = Gson()
    private val frameworkTypes = setOf(Any::class.java, DatabaseEntity::class.java, XdDatabaseEntity::class.java)

    fun toMap(e: Any): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        if (e is XdDatabaseEntity) map["id"] = e.entity.id.toString()
        e.javaClass.methods.filter { it.declaringClass !in frameworkTypes && it.parameterCount == 0 && !Modifier.isStatic(it.modifiers) }
            .forEach { m ->
                val name = when {
                    m.name.startsWith("get") && m.name.length > 3 -> m.name.substring(3)
                    m.name.startsWith("is") && m.name.length > 2 && m.returnType == Boolean::class.javaPrimitiveType -> m.name.substring(2)
                    else -> return@forEach
                }.replaceFirstChar { it.lowercase() }
                if (name != "xdEntity" && name != "entity" && name != "class") {
                    map[name] = m.invoke(e).let { if (it == null || it is Number || it is Boolean || it is String) it else it.toString() }
                }
            }
        return map
    }

    fun toJson(e: Any): String = gson.toJson(if (e is Iterable<*>) e.map { toMap(it!!) } else toMap(e))

    fun idOf(e: Any): String? = toMap(e)["id"]?.toString()

    /** The element type of a resource's [contract] built from the requested id alone, as the path gives it. */
    fun <T> fromId(resource: Class<*>, contract: Class<*>, id: String): T = gson.fromJson(gson.toJson(mapOf("id" to id)),
        resource.genericInterfaces.filterIsInstance<ParameterizedType>().first { it.rawType == contract }.actualTypeArguments[0])

    fun update(e: Any, body: String?) {
        if (body.isNullOrBlank()) return
        @Suppress("UNCHECKED_CAST")
        val fields = gson.fromJson(body, Map::class.java) as Map<String, Any?>
        if (e is DatabaseEntity) e.updateFrom(PostedEntity(fields)) else fields.forEach { (k, v) -> set(e, k, v) }
    }

    /** Sets a posted field through its setter, else through its stored-property delegate; other fields are ignored. */
    fun set(e: Any, name: String, value: Any?) {
        val setter = e.javaClass.methods.firstOrNull { it.name == "set" + name.replaceFirstChar { c -> c.uppercase() } && it.parameterCount == 1 }
        if (setter != null) {
            setter.invoke(e, if (setter.parameterTypes[0] == Boolean::class.javaPrimitiveType) value == true || value == "true" else value)
            return
        }
        generateSequence<Class<*>>(e.javaClass) { it.superclass }.firstNotNullOfOrNull { c -> c.declaredFields.firstOrNull { it.name == "$name\$delegate" } }
            ?.apply { isAccessible = true }?.get(e)?.let { (it as? PropertyDelegate<*>)?.write(e as DatabaseEntity, value) }
    }
}
