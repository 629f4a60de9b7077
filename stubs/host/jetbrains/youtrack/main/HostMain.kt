// Stand-in for the host's start: context, store seed, Hub integration, scheduler and REST server.
package jetbrains.youtrack.main

import jetbrains.charisma.persistence.user.CurrentUser
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistence.user.passwordHash
import jetbrains.charisma.persistent.XdDatabaseBackupConfig
import jetbrains.charisma.refactoring.PluggedRefactoringContainer
import jetbrains.charisma.scheduling.LocalScheduling
import jetbrains.charisma.ssl.keystore.KEY_STORAGE
import jetbrains.charisma.ssl.keystore.TRUST_STORAGE
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter
import jetbrains.youtrack.api.ring.HubProjectTeamListener
import jetbrains.youtrack.config.RingConfig
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.ssl.XdKeyStorage
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.persistent.security.XdUserRole
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.maintenance.EventIssueListener
import kotlinx.dnq.query.isEmpty
import mu.KotlinLogging
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter

private val logger = KotlinLogging.logger {}

@Configuration(proxyBeanMethods = false)
class HostBeans {
    @Bean fun currentUser() = CurrentUser()
    @Bean fun ringConfig() = RingConfig()
    /** Publishes the @ManagedResource beans over JMX. */
    @Bean fun mbeanExporter() = AnnotationMBeanExporter()
    @Bean fun ringContextRefactoringContainer(refactorings: List<XdRefactoring>) = PluggedRefactoringContainer(refactorings)

    /** Issue event notifications; this host sends none, it keeps which threads are ignored. */
    @Bean fun eventIssueListener() = object : EventIssueListener {
        val ignored = ThreadLocal.withInitial { 0 }
        override fun addIgnoreThread() = ignored.set(ignored.get() + 1)
        override fun removeIgnoreThread() = ignored.set(maxOf(0, ignored.get() - 1))
    }

    /** This host has no assignees, so a new Hub team only gets noted. */
    @Bean fun teamToAssigneeListener() = object : HubProjectTeamListener {
        override fun hubTeamCreated(team: Entity) = logger.info { "Hub team $team created" }
    }
}

/** Usage: HostMainKt <port>; settings are system properties (jetbrains.youtrack.ring.enabled, .url, .service.id, .service.secret, ...). */
fun main(args: Array<String>) {
    val port = args.first().toInt()
    start(port)
    logger.info { "Host serves REST on http://localhost:$port/api/" }
}

fun start(port: Int): AnnotationConfigApplicationContext {
    val store = DnqUtils.getTransientStore()
    DnqUtils.PERSISTENT_CLASSES["User"] = UserImpl()
    val fresh = store.transactional { XdUser.all().isEmpty().also { if (it) seed(port) } }
    val context = AnnotationConfigApplicationContext()
    ServiceLocator.context = context
    context.register(HostBeans::class.java)
    context.scan("jetbrains.youtrack.ring")
    context.refresh()
    if (fresh) store.transactional { context.getBeansOfType(XdRefactoring::class.java).values.forEach { it.markApplied() } }
    store.transactional { context.getBeansOfType(AppLifecycleListenerAdapter::class.java).values.forEach { it.start() } }
    try {
        ringConfig.initHubIntegration()
    } catch (e: Exception) {
        logger.error(e) { "Hub integration failed to start; the event sync retries it" }
    }
    context.getBean(PluggedRefactoringContainer::class.java).applyPending()
    LocalScheduling.scheduler.start()
    HostRest.serve(context, port)
    return context
}

/** What a new installation holds. */
private fun seed(port: Int) {
    val allUsers = XdUserGroup.new("All Users") { allUsersGroup = true; addNewUser = true; description = "All users of the installation" }
    val defaultRoles = DefaultRole.values().associateWith { dr ->
        XdRole.new { name = dr.name; description = dr.description }.also { r -> dr.permissions.forEach { r.addPermission(it) } }
    }
    XdUser.new {
        login = "root"; fullName = "Administrator"; root = true; profile = XdUserProfile.new()
        password = passwordHash(System.getProperty("jetbrains.youtrack.root.password", "root"))
        roles.add(XdUserRole.new { role = defaultRoles.getValue(DefaultRole.SYSTEM_ADMIN) })
        allUsers.users.add(this)
    }
    XdUser.new { login = "guest"; fullName = "Guest"; isGuest = true; profile = XdUserProfile.new() }
    XdNotificationsConfig.new { baseUrl = System.getProperty("jetbrains.youtrack.baseUrl", "http://localhost:$port") }
    XdApplicationMetaData.new { localeTag = "en" }
    XdDatabaseBackupConfig.new { backupLocation = System.getProperty("jetbrains.youtrack.backupDir") }
    XdKeyStorage.new { name = KEY_STORAGE }
    XdKeyStorage.new { name = TRUST_STORAGE }
}
