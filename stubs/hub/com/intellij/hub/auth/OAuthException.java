// Stand-in for Hub's client library: an OAuth 2.0 failure.
package com.intellij.hub.auth;

public class OAuthException extends RuntimeException {
  public OAuthException(String message) { super(message); }
}
