// Stand-in for Hub's client library: the OAuth 2.0 client-credentials flow.
package jetbrains.jetpass.client.oauth2.token;

import com.intellij.hub.auth.oauth2.token.AccessToken;
import java.util.ArrayList;
import java.util.List;
import javax.ws.rs.core.Form;
import jetbrains.jetpass.client.oauth2.OAuth2Client;

public class OAuth2ClientFlow {
  private final Builder spec;

  OAuth2ClientFlow(Builder spec) { this.spec = spec; }

  public AccessToken getToken() { return spec.client.token(spec.clientId, spec.clientSecret, spec.form()); }

  public static class Builder {
    final OAuth2Client client;
    final String grant;
    String clientId, clientSecret;
    final List<String> scope = new ArrayList<>();

    public Builder(OAuth2Client client, String grant) { this.client = client; this.grant = grant; }

    public Builder clientId(String id) { clientId = id; return this; }
    public Builder clientSecret(String secret) { clientSecret = secret; return this; }
    public Builder addScope(String s) { if (s != null) scope.add(s); return this; }
    public OAuth2ClientFlow build() { return new OAuth2ClientFlow(this); }

    Form form() { return new Form().param("grant_type", grant).param("scope", String.join(" ", scope)); }
  }
}
