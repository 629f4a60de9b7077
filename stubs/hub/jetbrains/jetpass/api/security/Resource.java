// Stand-in for Hub's client library: a service's resource inside a Hub project.
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.IdItem;

public interface Resource extends IdItem {
  Project getProject();
}
