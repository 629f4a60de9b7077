/*
 * Moves Hub identifiers into hubUuid, for users from their linked ringData entity and for groups
 * from the ringGroupId property. Each old link or property is cleared after copying, then the
 * RingUserData entity type is deleted and changes are flushed before markApplied. No exception is
 * caught here, so a failure propagates out of apply and markApplied is not reached.
 */
package jetbrains.youtrack.ring.refactoring

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.ring.hubUuid
import org.springframework.stereotype.Component

@Component
class RefactoringMigrateFromRingUserData : XdRefactoring() {

    override fun apply(meta: XdApplicationMetaData) {
        // Users are processed in batches of 250 and groups in batches of 50, each with its own
        // progress message.
        processInBatches(XdUser.all(), "Migrated %d user mappings from RingUserData", 250) { user ->
            val ringData = AssociationSemantics.getToOne(user.entity, "ringData")
            // The id is read through the link before the next line clears it; swapping the two
            // steps would lose the value.
            user.hubUuid = PrimitiveAssociationSemantics.get(ringData, "ringUserId", String::class.java, null)

            DirectedAssociationSemantics.setToOne(user.entity, "ringData", null)
        }
        processInBatches(XdUserGroup.all(), "Migrated %d user group mappings to a new id format", 50) { userGroup ->
            userGroup.hubUuid = PrimitiveAssociationSemantics.get(userGroup.entity, "ringGroupId", String::class.java, null)

            // Same order for groups: copy into hubUuid first, then null the old property.
            PrimitiveAssociationSemantics.set(userGroup.entity, "ringGroupId", null)
        }

        // Runs only after every user's ringData link has been cleared in the loop above.
        transientEntityStore.deleteEntityTypeRefactoring("RingUserData")
        flush()

        markApplied()
    }
}
