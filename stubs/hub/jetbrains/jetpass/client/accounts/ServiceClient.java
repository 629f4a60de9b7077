// Stand-in for Hub's client library: REST client for services and their permissions, resources and default roles.
package jetbrains.jetpass.client.accounts;

import java.util.List;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.RestClient;
import jetbrains.jetpass.rest.dto.PermissionJSON;
import jetbrains.jetpass.rest.dto.ResourceJSON;
import jetbrains.jetpass.rest.dto.RoleJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;

public class ServiceClient {
  private final RestClient rest;

  public ServiceClient(RestClient rest) { this.rest = rest; }

  public static BaseFilter.Any filter() { return new BaseFilter.Any(); }

  public Page getServicePage(BaseFilter<?> filter, Partial<?> partial) { return rest.page("services", filter, partial, Page.class); }
  public ServiceJSON getService(String id, Partial<?> partial) { return rest.find("services/" + id, ServiceJSON.class, partial); }
  public ServiceJSON createService(ServiceJSON service, Partial<?> partial) { return rest.post("services", service, partial, ServiceJSON.class); }
  public void updateService(String id, ServiceJSON service) { rest.update("services/" + id, service); }
  public void deleteService(String id) { rest.delete("services/" + id); }
  public DefaultRoleClient getDefaultrolesClient(String serviceId) { return new DefaultRoleClient(rest, "services/" + serviceId + "/defaultroles"); }
  public PermissionClient getPermissionsClient(String serviceId) { return new PermissionClient(rest, "services/" + serviceId + "/permissions"); }
  public ResourceClient getResourcesClient(String serviceId) { return new ResourceClient(rest, "services/" + serviceId + "/resources"); }
  public HeaderVisibleGroupsClient getHeadervisiblegroupsClient(String serviceId) { return new HeaderVisibleGroupsClient(rest, "services/" + serviceId + "/headervisiblegroups"); }

  public static class Page extends jetbrains.jetpass.client.Page<ServiceJSON> {
    public List<ServiceJSON> getServices() { return getItems(); }
  }

  public static class DefaultRoleClient {
    private final RestClient rest;
    private final String path;

    DefaultRoleClient(RestClient rest, String path) { this.rest = rest; this.path = path; }

    public static BaseFilter.Any filter() { return new BaseFilter.Any(); }

    public Page getDefaultRolePage(BaseFilter<?> filter, Partial<?> partial) { return rest.page(path, filter, partial, Page.class); }
    public RoleJSON addDefaultRole(RoleJSON role, Partial<?> partial) { return rest.post(path, role, partial, RoleJSON.class); }

    public static class Page extends jetbrains.jetpass.client.Page<RoleJSON> {
      public List<RoleJSON> getDefaultroles() { return getItems(); }
    }
  }

  public static class PermissionClient {
    private final RestClient rest;
    private final String path;

    PermissionClient(RestClient rest, String path) { this.rest = rest; this.path = path; }

    public PermissionJSON addPermission(PermissionJSON permission, Partial<?> partial) { return rest.post(path, permission, partial, PermissionJSON.class); }
  }

  public static class ResourceClient {
    private final RestClient rest;
    private final String path;

    ResourceClient(RestClient rest, String path) { this.rest = rest; this.path = path; }

    public static BaseFilter.Any filter() { return new BaseFilter.Any(); }

    public jetbrains.jetpass.client.accounts.ResourceClient.Page getResourcePage(BaseFilter<?> filter, Partial<?> partial) {
      return rest.page(path, filter, partial, jetbrains.jetpass.client.accounts.ResourceClient.Page.class);
    }
    public ResourceJSON getResource(String id, Partial<?> partial) { return rest.find(path + "/" + id, ResourceJSON.class, partial); }
  }

  public static class HeaderVisibleGroupsClient {
    private final RestClient rest;
    private final String path;

    HeaderVisibleGroupsClient(RestClient rest, String path) { this.rest = rest; this.path = path; }

    public void addHeaderVisibleGroup(UserGroupJSON group, Partial<?> partial) { rest.post(path, group, partial, null); }
  }
}
