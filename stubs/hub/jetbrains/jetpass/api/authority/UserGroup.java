// Stand-in for Hub's client library: a Hub user group.
package jetbrains.jetpass.api.authority;

import jetbrains.jetpass.api.IdItem;

public interface UserGroup extends IdItem {
  String getName();
  String getDescription();
  String getIconUrl();
}
