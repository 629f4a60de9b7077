// Stand-in for Hub's client library: Hub's items behind DAOs, and Hub's events delivered to the DAO listeners.
package jetbrains.jetpass.dao.remote.api;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.NotFoundException;
import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.authority.*;
import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.api.security.*;
import jetbrains.jetpass.api.settings.*;
import jetbrains.jetpass.api.ssl.Certificate;
import jetbrains.jetpass.api.ssl.KeyStore;
import jetbrains.jetpass.client.Page;
import jetbrains.jetpass.client.RestClient;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.resource.RequestValidator;
import jetbrains.jetpass.dao.api.*;
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache;
import jetbrains.jetpass.dao.remote.api.authority.*;
import jetbrains.jetpass.dao.remote.api.dashboard.RemoteDashboardDAO;
import jetbrains.jetpass.dao.remote.api.event.RemoteEventDAO;
import jetbrains.jetpass.dao.remote.api.metrics.RemoteMetricsDAO;
import jetbrains.jetpass.dao.remote.api.security.*;
import jetbrains.jetpass.dao.remote.api.settings.RemoteSettingsDAO;
import jetbrains.jetpass.dao.remote.api.ssl.RemoteCertificateDAO;
import jetbrains.jetpass.dao.remote.api.ssl.RemoteKeyStoreDAO;
import jetbrains.jetpass.dao.remote.api.widget.RemoteWidgetDAO;
import jetbrains.jetpass.rest.dto.*;

public class RemoteAPI {
  private static final Type EVENTS = TypeToken.getParameterized(Page.class, Event.class).getType();
  private final RestClient rest;
  private final Map<String, Dao<?>> daos = new HashMap<>();
  private final PermissionCache permissionCache;
  private final RequestValidator requestValidator;
  private long lastEvent;

  private final ServiceDao serviceDAO = add(new ServiceDao());
  private final UserDao userDAO = add(new UserDao());
  private final UserGroupDao userGroupDAO = add(new UserGroupDao());
  private final ProjectTeamDao projectTeamDAO = add(new ProjectTeamDao());
  private final UserDetailsDao userDetailsDAO = add(new UserDetailsDao());
  private final AuthModuleDao authModuleDAO = add(new AuthModuleDao());
  private final ProjectDao projectDAO = add(new ProjectDao());
  private final ResourceDao resourceDAO = add(new ResourceDao());
  private final RoleDao roleDAO = add(new RoleDao());
  private final PermissionDao permissionDAO = add(new PermissionDao());
  private final SettingsDao settingsDAO = add(new SettingsDao());
  private final KeyStoreDao keyStoreDAO = add(new KeyStoreDao());
  private final CertificateDao certificateDAO = add(new CertificateDao());

  private RemoteAPI(RestClient rest) {
    this.rest = rest;
    permissionCache = new PermissionCache(rest);
    requestValidator = new RequestValidator(rest);
  }

  public static RemoteAPI create(BaseAccountsClient client) { return new RemoteAPI(client.getRest()); }

  private <D extends Dao<?>> D add(D dao) {
    daos.put(dao.path, dao);
    return dao;
  }

  /** Starts following Hub's events from now on; the DAOs read Hub directly, so there is nothing else to load. */
  public synchronized void resyncAll() {
    Page<Event> last = rest.call("GET", "events", null, EVENTS, "top", 0);
    lastEvent = last.getTotal();
    permissionCache.init();
  }

  /** Reads the events since the last call and hands each to the listeners of its item's DAO. */
  public synchronized void syncNow() {
    Page<Event> page = rest.call("GET", "events", null, EVENTS, "after", lastEvent);
    for (Event event : page.getItems()) {
      lastEvent = event.getId();
      permissionCache.init();
      Dao<?> dao = daos.get(event.getTargetType());
      if (dao != null) dao.fire(event);
    }
  }

  public Runnable getSyncChecker() { return this::syncNow; }
  public RequestValidator getRequestValidator() { return requestValidator; }
  public PermissionCache getPermissionCache() { return permissionCache; }
  public RemoteServiceDAO getServiceDAO() { return serviceDAO; }
  public RemoteUserDAO getUserDAO() { return userDAO; }
  public RemoteUserGroupDAO getUserGroupDAO() { return userGroupDAO; }
  public RemoteProjectTeamDAO getProjectTeamDAO() { return projectTeamDAO; }
  public RemoteUserDetailsDAO getUserDetailsDAO() { return userDetailsDAO; }
  public RemoteAuthModuleDAO getAuthModuleDAO() { return authModuleDAO; }
  public RemoteProjectDAO getProjectDAO() { return projectDAO; }
  public RemoteResourceDAO getResourceDAO() { return resourceDAO; }
  public RemoteRoleDAO getRoleDAO() { return roleDAO; }
  public RemotePermissionDAO getPermissionDAO() { return permissionDAO; }
  public RemoteSettingsDAO getSettingsDAO() { return settingsDAO; }
  public RemoteKeyStoreDAO getKeyStoreDAO() { return keyStoreDAO; }
  public RemoteCertificateDAO getCertificateDAO() { return certificateDAO; }
  public RemoteProjectRoleDAO getProjectRoleDAO() { return new RemoteProjectRoleDAO() {}; }
  public RemoteEventDAO getEventDAO() { return new RemoteEventDAO() {}; }
  public RemoteMetricsDAO getMetricsDAO() { return new RemoteMetricsDAO() {}; }
  public RemoteWidgetDAO getWidgetDAO() { return new RemoteWidgetDAO() {}; }
  public RemoteDashboardDAO getDashboardDAO() { return new RemoteDashboardDAO() {}; }

  /** The items of one Hub collection, read and written through REST. */
  private class Dao<T extends IdItem> implements MutableDAO<T> {
    final String path;
    final Class<? extends T> type;
    final List<Listener<T>> listeners = new CopyOnWriteArrayList<>();

    Dao(String path, Class<? extends T> type) { this.path = path; this.type = type; }

    public void addListener(Listener<T> listener) { listeners.add(listener); }
    public T get(String id) { return id == null ? null : rest.find(path + "/" + id, type, null); }
    public Iterable<T> getAllItems() { return items(null); }
    public void update(String id, T item) { rest.update(path + "/" + id, item); }

    public T create(T item) {
      try {
        return rest.post(path, item, null, type);
      } catch (ClientErrorException e) {
        if (e.getResponse().getStatus() == 409) throw new NotUniqueFieldException(e.getResponse().readEntity(String.class));
        throw e;
      }
    }

    public void delete(String id) {
      try {
        rest.delete(path + "/" + id);
      } catch (NotFoundException e) {
        throw new ItemNotFoundException(path + "/" + id);
      }
    }

    public List<T> getByName(String name) {
      List<T> found = items("name: {" + name + "}");
      return found.isEmpty() ? null : found;
    }

    @SuppressWarnings("unchecked")
    List<T> items(String query) { return (List<T>) rest.items(path, type, query); }

    T first(String query) {
      List<T> found = items(query);
      return found.isEmpty() ? null : found.get(0);
    }

    void link(String id, String sub, Object item) { rest.post(path + "/" + id + "/" + sub, item, null, null); }

    void fire(Event event) {
      for (Listener<T> l : listeners) {
        switch (event.getType()) {
          case "added": l.added(event); break;
          case "removed": l.removed(event); break;
          default: l.updated(event);
        }
      }
    }
  }

  private class ServiceDao extends Dao<Service> implements RemoteServiceDAO {
    ServiceDao() { super("services", ServiceJSON.class); }
  }

  private class UserDao extends Dao<User> implements RemoteUserDAO {
    UserDao() { super("users", UserJSON.class); }

    public User getGuest() { return first("guest: true"); }

    public User merge(List<? extends User> users, String login, String name, String email, String jabber, boolean flag) {
      JsonObject body = new JsonObject();
      body.add("users", RestClient.GSON.toJsonTree(users.stream().map(u -> RestClient.ref(u.getId())).toArray()));
      body.addProperty("login", login);
      body.addProperty("name", name);
      body.addProperty("email", email);
      body.addProperty("jabber", jabber);
      return rest.post("users/merge", body, null, UserJSON.class);
    }
  }

  private class UserGroupDao extends Dao<UserGroup> implements RemoteUserGroupDAO {
    UserGroupDao() { super("usergroups", UserGroupJSON.class); }

    public UserGroup getRootUserGroup() { return first("root: true"); }
    public void addRole(String groupId, ProjectRole role) { link(groupId, "projectroles", role); }
  }

  private class ProjectTeamDao extends Dao<ProjectTeam> implements RemoteProjectTeamDAO {
    ProjectTeamDao() { super("projectteams", ProjectTeamJSON.class); }

    public void includeGroup(String teamId, String groupId) { link(teamId, "groups", RestClient.ref(groupId)); }
  }

  private class UserDetailsDao extends Dao<DetailsJSON> implements RemoteUserDetailsDAO {
    UserDetailsDao() { super("userdetails", DetailsJSON.class); }
  }

  private class AuthModuleDao extends Dao<AuthmoduleJSON> implements RemoteAuthModuleDAO {
    AuthModuleDao() { super("authmodules", AuthmoduleJSON.class); }
  }

  private class ProjectDao extends Dao<Project> implements RemoteProjectDAO {
    ProjectDao() { super("projects", ProjectJSON.class); }

    public Iterable<Project> getAllItems(boolean includeArchived) { return items(includeArchived ? null : "archived: false"); }
    public Project getGlobal() { return get(PermissionCache.GLOBAL); }
    /** Hub's answer names the team only; its members come from the team itself. */
    public Project get(String id) {
      ProjectJSON p = (ProjectJSON) super.get(id);
      if (p != null && p.getTeam() != null) p.setTeam((ProjectTeamJSON) projectTeamDAO.get(p.getTeam().getId()));
      return p;
    }
    public void addResource(String projectId, String resourceId) { link(projectId, "resources", RestClient.ref(resourceId)); }
  }

  private class ResourceDao extends Dao<Resource> implements RemoteResourceDAO {
    ResourceDao() { super("resources", ResourceJSON.class); }
  }

  private class RoleDao extends Dao<Role> implements RemoteRoleDAO {
    RoleDao() { super("roles", RoleJSON.class); }

    public void addPermission(Role role, Permission permission) { link(role.getId(), "permissions", RestClient.ref(permission.getId())); }
  }

  private class PermissionDao extends Dao<Permission> implements RemotePermissionDAO {
    PermissionDao() { super("permissions", PermissionJSON.class); }
  }

  private class SettingsDao extends Dao<Settings> implements RemoteSettingsDAO {
    SettingsDao() { super("settings", Settings.class); }

    public PublicSettings getPublicSettings() { return (PublicSettings) first("type: public"); }
    public LicenseSettings getLicenseSettings() { return (LicenseSettings) first("type: license"); }
  }

  private class KeyStoreDao extends Dao<KeyStore> implements RemoteKeyStoreDAO {
    KeyStoreDao() { super("keystores", KeyStoreJSON.class); }
  }

  private class CertificateDao extends Dao<Certificate> implements RemoteCertificateDAO {
    CertificateDao() { super("certificates", CertificateJSON.class); }
  }
}
