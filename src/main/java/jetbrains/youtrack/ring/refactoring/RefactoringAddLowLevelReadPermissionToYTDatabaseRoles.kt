/*
 * This migration replaces the stored ADMIN_APP permission with ADMIN_UPDATE_APP and
 * ADMIN_READ_APP. apply first finds the Permission entity whose enum constant name is ADMIN_APP.
 * It then visits every Role: each role that holds it loses that link and gains links to both
 * replacement permissions. Once all roles are done, the old permission entity is deleted. The
 * refactoring is marked as applied whether or not ADMIN_APP was found.
 */
package jetbrains.youtrack.ring.refactoring

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internal.collections.runtime.IVisitor
import jetbrains.mps.internal.collections.runtime.IWhereFilter
import jetbrains.mps.internal.collections.runtime.Sequence
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.core.security.deprecated.PermissionImpl
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import mu.KLogging
import org.springframework.stereotype.Component

@Component
class RefactoringAddLowLevelReadPermissionToYTDatabaseRoles : XdRefactoring() {
    override fun getName(): String {
        return "Add low level read admin permission to YouTrack internal persistent roles"
    }

    override fun apply(meta: XdApplicationMetaData) {
        // The first Permission entity whose stored enum constant name equals ADMIN_APP; the null
        // check below covers the case where none matches.
        val permission = QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("Permission")).where(object : IWhereFilter<Entity>() {
            override fun accept(it: Entity): Boolean {
                return PrimitiveAssociationSemantics.get(it, "__ENUM_CONST_NAME__", String::class.java, null) == "ADMIN_APP"
            }
        }))
        if (!EntityOperations.equals(permission, null)) {
            Sequence.fromIterable(QueryOperations.queryGetAll("Role")).visitAll(object : IVisitor<Entity>() {
                override fun visit(role: Entity) {
                    // Roles that do not hold ADMIN_APP are left unchanged.
                    if (Sequence.fromIterable(AssociationSemantics.getToMany(role, "permissions")).contains(permission)) {
                        DirectedAssociationSemantics.removeToMany(role, "permissions", permission as Entity)
                        DirectedAssociationSemantics.createToMany(role, "permissions", PermissionImpl.ADMIN_UPDATE_APP.get())
                        DirectedAssociationSemantics.createToMany(role, "permissions", PermissionImpl.ADMIN_READ_APP.get())
                    }
                }
            })
            (permission as Entity).delete()
        }
        // This call sits outside the null check, so a database without ADMIN_APP still records
        // this refactoring as applied.
        markApplied()
    }

    companion object : KLogging()
}
