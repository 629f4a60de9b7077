// Stand-in for Hub's client library: checks a request's Bearer token with Hub.
package jetbrains.jetpass.client.resource;

import com.intellij.hub.auth.oauth2.token.AccessToken;
import jetbrains.jetpass.client.RestClient;

public class RequestValidator {
  private final RestClient rest;

  public RequestValidator(RestClient rest) { this.rest = rest; }

  /** Hub's answer for the token in an Authorization header; an unknown token throws NotAuthorizedException. */
  public AccessToken getAccessToken(String authorizationHeader) { return rest.as(authorizationHeader).call("GET", "oauth2/tokeninfo", null, AccessToken.class); }

  /** The token's user, or null for a service's (client credentials) token. */
  public String getUserId(String authorizationHeader) { return getAccessToken(authorizationHeader).getUser(); }
}
