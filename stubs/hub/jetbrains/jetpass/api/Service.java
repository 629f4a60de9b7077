// Stand-in for Hub's client library: a service registered in Hub.
package jetbrains.jetpass.api;

import jetbrains.jetpass.api.security.Permission;

public interface Service extends IdItem {
  String getSecret();
  String getKey();
  String getApplicationName();
  Iterable<? extends Permission> getPermissions();
  Iterable<String> getRedirectUris();
}
