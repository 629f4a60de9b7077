// Stand-in for Hub's client library: REST client for roles.
package jetbrains.jetpass.client.accounts;

import java.util.List;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.RestClient;
import jetbrains.jetpass.rest.dto.RoleJSON;

public class RoleClient {
  private final RestClient rest;

  public RoleClient(RestClient rest) { this.rest = rest; }

  public static BaseFilter.Any filter() { return new BaseFilter.Any(); }

  public Page getRolePage(BaseFilter<?> filter, Partial<?> partial) { return rest.page("roles", filter, partial, Page.class); }
  public RoleJSON getRole(String id, Partial<?> partial) { return rest.find("roles/" + id, RoleJSON.class, partial); }
  public RoleJSON createRole(RoleJSON role, Partial<?> partial) { return rest.post("roles", role, partial, RoleJSON.class); }
  public void updateRole(String id, RoleJSON role) { rest.update("roles/" + id, role); }
  public void deleteRole(String id, Partial<?> partial) { rest.delete("roles/" + id); }

  public static class Page extends jetbrains.jetpass.client.Page<RoleJSON> {
    public List<RoleJSON> getRoles() { return getItems(); }
  }
}
