// Stand-in for Hub's client library: REST client for the permissions of all services.
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.RestClient;
import jetbrains.jetpass.rest.dto.PermissionJSON;

public class PermissionClient {
  private final RestClient rest;

  public PermissionClient(RestClient rest) { this.rest = rest; }

  public static BaseFilter.Any filter() { return new BaseFilter.Any(); }

  public Page getPermissionPage(BaseFilter<?> filter, Partial<?> partial) { return rest.page("permissions", filter, partial, Page.class); }

  public static class Page extends jetbrains.jetpass.client.Page<PermissionJSON> {}
}
