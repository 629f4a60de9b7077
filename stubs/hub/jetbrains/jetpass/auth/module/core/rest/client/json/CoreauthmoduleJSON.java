// Stand-in for Hub's client library: the built-in (login and password) auth module.
package jetbrains.jetpass.auth.module.core.rest.client.json;

import jetbrains.jetpass.rest.dto.AuthmoduleJSON;

public class CoreauthmoduleJSON extends AuthmoduleJSON {
  private Boolean disabled;

  public Boolean getDisabled() { return disabled; }
  public void setDisabled(Boolean v) { disabled = v; }
}
