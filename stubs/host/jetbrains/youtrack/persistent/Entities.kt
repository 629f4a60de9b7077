// Stand-in for the host's persistent entities of users, groups, projects and application data.
package jetbrains.youtrack.persistent

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.Locale
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.security.XdUserRole
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdProperty
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

open class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>("User", LegacyStoreContainer)

    var login by xdRequiredStringProp(unique = true)
    var fullName by xdStringProp()
    var email by xdStringProp()
    var jabberAccountName by xdStringProp()
    var banned by xdBooleanProp()
    /** Hex SHA-256 of the password. */
    var password by xdStringProp()
    var root by xdBooleanProp()
    var isGuest by xdBooleanProp(dbName = "guest")
    var isSystem by xdBooleanProp(dbName = "system")
    var isService by xdBooleanProp(dbName = "service")
    var profile by xdLink1(XdUserProfile)
    val groups: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup::users)
    val roles by xdLink0_N(XdUserRole)
    val userRoles: Iterable<XdUserRole> get() = roles.asIterable()
    val visibleName: String get() = fullName?.takeIf { it.isNotBlank() } ?: login

    /** Logins hold no white space. */
    fun fixLogin() {
        val fixed = login.trim().replace(Regex("\\s+"), "_")
        if (fixed != login) login = fixed
    }
}

class XdExternalServiceUser(entity: Entity) : XdUser(entity) {
    companion object : XdNaturalEntityType<XdExternalServiceUser>("ExternalServiceUser", LegacyStoreContainer)

    var serviceId by xdRequiredStringProp()
    var homeUrl by xdStringProp()
}

open class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>("UserGroup", LegacyStoreContainer) {
        fun new(name: String, init: XdUserGroup.() -> Unit = {}) = new { this.name = name; init() }
    }

    var name by xdRequiredStringProp()
    var description by xdStringProp()
    var addNewUser by xdBooleanProp()
    var allUsersGroup by xdBooleanProp()
    var icon by xdLink0_1(XdPersistentFile)
    val users: XdMutableQuery<XdUser> by xdLink0_N(XdUser::groups)
    val groupRoles by xdLink0_N(XdUserRole)
    val userRoles: Iterable<XdUserRole> get() = groupRoles.asIterable()
}

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>("Project", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    var shortName by xdRequiredStringProp(unique = true)
    var description by xdStringProp()
    var archived by xdBooleanProp()
    var icon by xdLink0_1(XdPersistentFile)
    var leader by xdLink0_1(XdUser)
    val displayName: String get() = name
}

class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssue>("Issue", LegacyStoreContainer)

    var reporter by xdLink0_1(XdUser)
}

class XdPersistentFile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPersistentFile>("PersistentFile", LegacyStoreContainer)

    private var bytes by XdProperty<XdPersistentFile, ByteArray?> { null }
    var content: InputStream
        get() = ByteArrayInputStream(bytes ?: ByteArray(0))
        set(value) { bytes = value.readBytes() }
    var name by xdStringProp()
    var mimeType by xdStringProp()
}

class XdProjectPin(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectPin>("ProjectPin", LegacyStoreContainer)

    var pinned by xdBooleanProp()
    var user by xdLink1(XdUser)
    var project by xdLink1(XdProject)
}

class XdUserProfile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserProfile>("UserProfile", LegacyStoreContainer)

    private var localeTag by xdStringProp()
    var locale: Locale
        get() = Locale.forLanguageTag(localeTag ?: "en")
        set(value) { localeTag = value.toLanguageTag() }
}

class XdProjectExportSpec(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectExportSpec>("ProjectExportSpec", LegacyStoreContainer)

    var localProject by xdLink1(XdProject)
    var hubProjectToExportResourceInto by xdRequiredStringProp()
}

class XdApplicationMetaData(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdApplicationMetaData>("ApplicationMetaData", LegacyStoreContainer)

    var logo by xdLink0_1(XdPersistentFile)
    var username by xdStringProp()
    var license by xdStringProp()
    var localeTag by xdStringProp()
}

/** The user's pinned projects. */
val XdUser.pinnedProjects: XdQuery<XdProject>
    get() = XdProjectPin.all().asSequence().filter { it.pinned && it.user == this }.map { it.project.entity }.toList().asQuery(XdProject)

fun setPinned(project: XdProject, pinned: Boolean, user: XdUser) {
    val pin = XdProjectPin.all().asSequence().firstOrNull { it.user == user && it.project == project }
    when {
        pin != null -> if (pin.pinned != pinned) pin.pinned = pinned
        pinned -> XdProjectPin.new { this.user = user; this.project = project; this.pinned = true }
    }
}
