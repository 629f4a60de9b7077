// Stand-in for Hub's client library: REST client for auth modules.
package jetbrains.jetpass.client.accounts;

import java.util.List;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.RestClient;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;

public class AuthModuleClient {
  private final RestClient rest;

  public AuthModuleClient(RestClient rest) { this.rest = rest; }

  public static BaseFilter.Any filter() { return new BaseFilter.Any(); }

  public Page getAuthModulePage(BaseFilter<?> filter, Partial<?> partial) { return rest.page("authmodules", filter, partial, Page.class); }
  public AuthmoduleJSON createAuthModule(AuthmoduleJSON module, Partial<?> partial) { return rest.post("authmodules", module, partial, AuthmoduleJSON.class); }
  public void updateAuthModule(String id, AuthmoduleJSON module) { rest.update("authmodules/" + id, module); }

  public static class Page extends jetbrains.jetpass.client.Page<AuthmoduleJSON> {
    public List<AuthmoduleJSON> getAuthmodules() { return getItems(); }
  }
}
