// Stand-in for Hub's client library: OAuth 2.0 token flows against Hub.
package jetbrains.jetpass.client.oauth2;

import com.intellij.hub.auth.OAuthException;
import com.intellij.hub.auth.oauth2.token.AccessToken;
import com.google.gson.JsonObject;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import jetbrains.jetpass.client.RestClient;
import jetbrains.jetpass.client.oauth2.token.OAuth2ClientFlow;
import jetbrains.jetpass.client.oauth2.token.OAuth2ResourceOwnerFlow;

public class OAuth2Client {
  private final RestClient rest;

  public OAuth2Client(RestClient rest) { this.rest = rest; }

  public OAuth2ResourceOwnerFlow.Builder resourceOwnerFlow() { return new OAuth2ResourceOwnerFlow.Builder(this); }
  public OAuth2ClientFlow.Builder clientFlow() { return new OAuth2ClientFlow.Builder(this, "client_credentials"); }

  /** Posts a token request as the client; a refusal becomes an OAuthException with Hub's error description. */
  public AccessToken token(String clientId, String clientSecret, Form form) {
    try {
      String answer = rest.as(RestClient.basic(clientId, clientSecret)).request("oauth2/token").post(Entity.form(form), String.class);
      return RestClient.GSON.fromJson(answer, AccessToken.class);
    } catch (WebApplicationException e) {
      String body = e.getResponse().readEntity(String.class);
      JsonObject error = null;
      try { error = RestClient.GSON.fromJson(body, JsonObject.class); } catch (RuntimeException notJson) { }
      throw new OAuthException(error != null && error.has("error_description") ? error.get("error_description").getAsString() : e.getMessage() + ": " + body);
    }
  }
}
