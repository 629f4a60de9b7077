// Stand-in for Hub's client library: a user's details in a Jira auth module.
package jetbrains.jetpass.auth.module.jira.rest.client.json;

import jetbrains.jetpass.rest.dto.AuthmoduleJSON;
import jetbrains.jetpass.rest.dto.DetailsJSON;

public class JiradetailsJSON extends DetailsJSON {
  private String login;
  private AuthmoduleJSON authModule;

  public String getLogin() { return login; }
  public void setLogin(String v) { login = v; }
  public AuthmoduleJSON getAuthModule() { return authModule; }
  public void setAuthModule(AuthmoduleJSON v) { authModule = v; }
}
