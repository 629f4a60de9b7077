// Stand-in for the host's security service interface.
package jetbrains.youtrack.core.security;

import java.util.Collection;
import java.util.List;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;

public interface Security {
    enum CustomFieldsAccess { READ, UPDATE }

    Entity getRoot();
    Entity getGuest();
    String getImplementationName(boolean localize);
    void initCache();
    boolean isInitComplete();
    void invalidate();
    void checkValid();
    void calculatePermissionCache();
    void waitForPermissionCacheRecalculation();
    Iterable<Entity> getPermittedProjectCustomFields(Entity user, CustomFieldsAccess access);
    Iterable<Entity> getPermittedProjectCustomFields(Entity user, EntityId bundleId, CustomFieldsAccess access);
    Iterable<Entity> getPermittedProjectCustomFields(Entity user, Entity bundle, CustomFieldsAccess access);
    Iterable<Entity> getPermittedProjectCustomFields(Entity user, CustomFieldsAccess access, Entity prototype);
    Iterable<Entity> getPermittedProjectCustomFieldPrototypes(Entity user, CustomFieldsAccess access);
    Iterable<Entity> getPermittedProjectCustomFieldPrototypes(Entity user, Entity bundle, CustomFieldsAccess access);
    List<Entity> getProjects(Entity user, Permission permission, boolean includeArchived);
    List<Entity> getProjects(String userRingId, Permission permission, boolean includeArchived);
    Collection<Entity> getProjectsUnordered(Entity user, Permission permission, boolean includeArchived);
    boolean hasPermission(Entity user, Permission permission);
    boolean hasPermission(Entity user, Permission permission, Entity project);
    boolean hasRole(Entity user, String roleName);
    boolean hasRole(Entity user, Entity project, String roleName);
    void restoreRoot(String login, String password);
    Object getPermissionToProjectInMemory(Entity user, boolean withIssues);
    Object getPermissionToProject(Entity user);
    void banExtraUsers();
}
