/*
 * This migration grants READ_HIDDEN_STUFF to every role that already holds ADMIN_READ_APP or
 * ADMIN_UPDATE_APP. It goes through each XdRole and reads the raw permissions link of the role's
 * underlying entity. The new permission is added with createToMany, and roles with neither admin
 * permission are not touched.
 */
package jetbrains.youtrack.ring.refactoring

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internal.collections.runtime.ISequence
import jetbrains.mps.internal.collections.runtime.Sequence
import jetbrains.youtrack.core.security.deprecated.PermissionImpl
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence
import mu.KLogging
import org.springframework.stereotype.Component

@Component
class RefactoringAddReadHiddenStuff : XdRefactoring() {
    override fun getName(): String {
        return "Add a dedicated permission to read hidden issues, comments and attachments"
    }

    override fun apply(meta: XdApplicationMetaData) {
        XdRole.all().asSequence().forEach { role ->
            val permissions: ISequence<Entity> = Sequence.fromIterable(AssociationSemantics.getToMany(role.entity, "permissions"))
            // Either admin permission is enough, and a role that holds both still gets only one
            // createToMany call.
            if (permissions.contains(PermissionImpl.ADMIN_READ_APP.get()) || permissions.contains(PermissionImpl.ADMIN_UPDATE_APP.get())) {
                DirectedAssociationSemantics.createToMany(role.entity, "permissions", PermissionImpl.READ_HIDDEN_STUFF.get())
            }
        }
        // The refactoring is marked as applied even when no role matched.
        markApplied()
    }

    companion object : KLogging()
}
