/*
 * Keeps one instance of each database entity listener and attaches them to the events multiplexer.
 * The metadata listener is attached by the "ApplicationMetaData" type name, and the rest by their
 * persistent entity types through the local-listener helpers. stop detaches the same instances
 * through the matching remove calls, so each listener must stay the same object between install
 * and stop.
 */
package jetbrains.youtrack.ring.listeners

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.main.addLocalListener
import jetbrains.charisma.main.getEventsMultiplexerProxy
import jetbrains.charisma.main.removeLocalListener
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdProjectPin
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.ring.listeners.db.MetaDataEntityListener
import jetbrains.youtrack.ring.listeners.db.NotificationsConfigEntityListener
import jetbrains.youtrack.ring.listeners.db.ProjectEntityListener
import jetbrains.youtrack.ring.listeners.db.ProjectPinEntityListener
import jetbrains.youtrack.ring.listeners.db.UserEntityListener
import jetbrains.youtrack.ring.listeners.db.UserGroupEntityListener
import jetbrains.youtrack.ring.listeners.db.UserProfileEntityListener
import org.springframework.stereotype.Component

@Component
@LocalScoped
class DbListenersInstaller : AppLifecycleListenerAdapter() {
    /**
     * Created once per installer and never replaced, so stop removes exactly the objects that were
     * registered.
     */
    private val metadataListener = MetaDataEntityListener()
    private val userGroupListener = UserGroupEntityListener()
    private val notificationsConfigListener = NotificationsConfigEntityListener()
    private val projectEntityListener = ProjectEntityListener()
    private val userEntityListener = UserEntityListener()
    private val userProfileListener = UserProfileEntityListener()
    private val projectPinListener = ProjectPinEntityListener()


    /**
     * This is not a lifecycle override, so the listeners become active only when a caller invokes
     * it, for example through getDbListenersInstaller.
     */
    fun installEntityListeners() {
        // The metadata listener is keyed by the type name string, not an entity class, and its
        // removal in stop must use the same string.
        getEventsMultiplexerProxy().addListener("ApplicationMetaData", metadataListener)
        addLocalListener(XdUserGroup, userGroupListener)
        addLocalListener(XdNotificationsConfig, notificationsConfigListener)
        addLocalListener(XdProject, projectEntityListener)
        addLocalListener(XdUser, userEntityListener)
        addLocalListener(XdUserProfile, userProfileListener)
        addLocalListener(XdProjectPin, projectPinListener)
    }

  /**
   * Mirrors installEntityListeners call for call, so any listener added there needs a matching
   * removal here.
   */
  override fun stop() {
        getEventsMultiplexerProxy().removeListener("ApplicationMetaData", metadataListener)
        removeLocalListener(XdUserGroup, userGroupListener)
        removeLocalListener(XdNotificationsConfig, notificationsConfigListener)
        removeLocalListener(XdProject, projectEntityListener)
        removeLocalListener(XdUser, userEntityListener)
        removeLocalListener(XdUserProfile, userProfileListener)
        removeLocalListener(XdProjectPin, projectPinListener)
  }
}
