// Stand-in for Hub's client library: an OAuth 2.0 access token.
package com.intellij.hub.auth.oauth2.token;

public class AccessToken {
  private String accessToken, user, client, scope;

  public String getAccessToken() { return accessToken; }
  public String getUser() { return user; }
  public String getClient() { return client; }
  public String getScope() { return scope; }
}
