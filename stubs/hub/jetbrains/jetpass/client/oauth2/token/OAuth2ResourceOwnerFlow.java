// Stand-in for Hub's client library: the OAuth 2.0 resource owner password flow.
package jetbrains.jetpass.client.oauth2.token;

import javax.ws.rs.core.Form;
import jetbrains.jetpass.client.oauth2.OAuth2Client;

public class OAuth2ResourceOwnerFlow extends OAuth2ClientFlow {
  OAuth2ResourceOwnerFlow(Builder spec) { super(spec); }

  public static class Builder extends OAuth2ClientFlow.Builder {
    private String username, password;

    public Builder(OAuth2Client client) { super(client, "password"); }

    public Builder username(String v) { username = v; return this; }
    public Builder password(String v) { password = v; return this; }
    @Override public OAuth2ResourceOwnerFlow build() { return new OAuth2ResourceOwnerFlow(this); }

    @Override Form form() { return super.form().param("username", username).param("password", password); }
  }
}
