// Stand-in for the host's provider of the user the current request or job acts as.
package jetbrains.charisma.persistence.user;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.persistent.XdUserProfile;

public interface CurrentUserProvider {
    Entity get();
    boolean isGuest();
    XdUserProfile getGeneralProfile();
}
