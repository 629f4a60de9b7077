// Stand-in for the host REST framework's resource contracts (served over HTTP by the host's Jersey layer).
package jetbrains.gap.resource

import javax.ws.rs.ForbiddenException

/** An entity of the REST model. */
interface Entity

/** A REST resource; JAX-RS annotations on the implementing class do the serving. */
interface Resource<T>

interface Secured {
    fun canAccess(): Boolean
    fun canUpdate(): Boolean
}

/** Lets through what is not Secured or what the caller may access. */
val rootSecurityFilter: (Any) -> Boolean = { it !is Secured || it.canAccess() }

fun assertSecured(e: Any, update: Boolean = false) {
    if (e is Secured && !(if (update) e.canUpdate() else e.canAccess())) throw ForbiddenException()
}
