// Stand-in for the host's accessors of its singleton entities, the current user and the security service.
package jetbrains.charisma.persistent

import java.util.Locale
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.charisma.service.userService
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.HubUuidResolver
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.xdStringProp

object ApplicationMetaDataImpl {
    @JvmStatic fun getLocale(): Locale = Locale.forLanguageTag(xdApplicationMetaData.localeTag ?: "en")
}

class XdDatabaseBackupConfig(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdDatabaseBackupConfig>("DatabaseBackupConfig", LegacyStoreContainer)

    var backupLocation by xdStringProp()
}

object databaseSettingsFactory {
    fun resolveBackupLocation(): String? = XdDatabaseBackupConfig.all().first().backupLocation
}

/** Marks the threads that apply changes on the system's behalf. */
object systemApplyEventMarker {
    private val depth = ThreadLocal.withInitial { 0 }
    val isMarked: Boolean get() = depth.get() > 0
    fun add() = depth.set(depth.get() + 1)
    fun remove() = depth.set(maxOf(0, depth.get() - 1))
}

val xdApplicationMetaData: XdApplicationMetaData get() = XdApplicationMetaData.all().first()
val xdAllUsersGroup: XdUserGroup get() = XdUserGroup.filter { it.allUsersGroup eq true }.first()
val allUsersGroup: XdUserGroup get() = xdAllUsersGroup
val notificationsConfig: Entity get() = XdNotificationsConfig.all().first().entity
val databaseBackupConfig: Entity get() = XdDatabaseBackupConfig.all().first().entity
val hubUuidResolver: HubUuidResolver get() = ServiceLocator.getBean("hubUuidResolver") as HubUuidResolver
val security: Security get() = ServiceLocator.getBean("ringSecurity") as Security
val currentUser: CurrentUserProvider get() = ServiceLocator.getBean("currentUser") as CurrentUserProvider

/** The user of the current request or system job; guest when there is none. */
val loggedInUser: Entity get() = principalManager.principal.get() ?: userService.guest
