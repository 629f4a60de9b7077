// Stand-in for the host's interface of Hub URLs.
package jetbrains.youtrack.api.ring;

import jetbrains.exodus.entitystore.Entity;

public interface RingUrls {
    String getHubUrl();
    String getHubUserUrl(Entity user);
    String getHubUserAvatarUrl(Entity user);
    String getAbsoluteHubUserAvatarUrl(Entity user);
    String getHubGroupsUrl();
    String getHubGroupUrl(Entity group);
    String getRingSetupPageUrl();
    String getCreateHubProjectUrl();
}
