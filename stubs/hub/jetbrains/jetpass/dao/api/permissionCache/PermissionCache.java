// Stand-in for Hub's client library: answers who may do what where, from Hub's roles, groups, teams and projects.
package jetbrains.jetpass.dao.api.permissionCache;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import jetbrains.jetpass.client.RestClient;

public class PermissionCache {
  /** The id of the global project: a grant there counts in every project. */
  public static final String GLOBAL = "0";
  private final RestClient rest;
  private final Map<String, UserAccess> users = new ConcurrentHashMap<>();
  private final List<PermissionCacheListener> listeners = new CopyOnWriteArrayList<>();

  public PermissionCache(RestClient rest) { this.rest = rest; }

  public void addListener(PermissionCacheListener listener) { listeners.add(listener); }

  /** Forgets every user's grants; they are asked from Hub again on next use. */
  public void init() {
    users.clear();
    listeners.forEach(PermissionCacheListener::invalidated);
  }

  public UserAccess user(String userId) { return users.computeIfAbsent(userId, id -> rest.call("GET", "users/" + id + "/grants", null, UserAccess.class)); }
  public UserAccess user(String userId, boolean flag) { return user(userId); }

  /** A user's grants: role and permission ids to the projects (ordered by name) they hold them in. */
  public static class UserAccess {
    private Map<String, List<String>> roles, permissions;

    public Access withPermission(String permissionId) { return new Access(permissions.get(permissionId)); }
    public Access withRole(String roleId) { return new Access(roles.get(roleId)); }
  }

  public static class Access {
    private final Set<String> projects;

    Access(List<String> projects) { this.projects = projects == null ? Set.of() : new LinkedHashSet<>(projects); }

    public Set<String> getAccessibleProjects() { return projects; }
    public Set<String> getAccessibleProjectsUnordered() { return new HashSet<>(projects); }
    public boolean canAccess() { return !projects.isEmpty(); }
    public Access toProject(String projectId) { return new Access(projects.contains(projectId) || projects.contains(GLOBAL) ? List.of(projectId) : null); }
  }
}
