// Stand-in for Hub's client library: a Hub role.
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.IdItem;

public interface Role extends IdItem {}
