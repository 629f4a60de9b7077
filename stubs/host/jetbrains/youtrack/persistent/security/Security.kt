// Stand-in for the host's persistent roles, role assignments and permission entities.
package jetbrains.youtrack.persistent.security

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.xodus.lang.get
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

private const val ENUM_NAME = "__ENUM_CONST_NAME__"

class XdRole(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdRole>("Role", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    var description by xdStringProp()

    /** Read from the role's "permissions" links to Permission entities. */
    val permissions: Iterable<Permission>
        get() = AssociationSemantics.getToMany(entity, "permissions").mapNotNull { Permission.byName(it[ENUM_NAME] as String?) }

    fun addPermission(p: Permission) {
        if (p !in permissions) DirectedAssociationSemantics.createToMany(entity, "permissions", XdPermission.of(p).entity)
    }

    fun removePermission(p: Permission) {
        AssociationSemantics.getToMany(entity, "permissions").filter { it[ENUM_NAME] == p.name }
            .forEach { DirectedAssociationSemantics.removeToMany(entity, "permissions", it) }
    }
}

/** A role held in some projects (by the user or group linking to it). */
class XdUserRole(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserRole>("UserRole", LegacyStoreContainer)

    var role by xdLink1(XdRole)
    val projects by xdLink0_N(XdProject)
}

/** The entity standing for a Permission constant. */
class XdPermission(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPermission>("Permission", LegacyStoreContainer) {
        fun of(p: Permission) = all().asSequence().firstOrNull { it.name == p.name } ?: new { name = p.name }
    }

    var name by xdRequiredStringProp(dbName = ENUM_NAME)
}
