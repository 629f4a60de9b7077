// Stand-in for Hub's client library: a user's login and password details in the built-in auth module.
package jetbrains.jetpass.auth.module.core.rest.client.json;

import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.jetpass.rest.dto.EmailJSON;
import jetbrains.jetpass.rest.dto.JabberJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;

public class LoginuserdetailsJSON extends DetailsJSON {
  private ServiceJSON originService;
  private String login;
  private EmailJSON email;
  private JabberJSON jabber;
  private ShapasswordJSON password;

  public ServiceJSON getOriginService() { return originService; }
  public void setOriginService(ServiceJSON v) { originService = v; }
  public void setLogin(String v) { login = v; }
  public EmailJSON getEmail() { return email; }
  public void setEmail(EmailJSON v) { email = v; }
  public void setJabber(JabberJSON v) { jabber = v; }
  public void setPassword(ShapasswordJSON v) { password = v; }
}
