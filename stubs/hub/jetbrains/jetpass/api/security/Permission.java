// Stand-in for Hub's client library: a permission a service defines.
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.IdItem;

public interface Permission extends IdItem {}
