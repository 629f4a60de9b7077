// Stand-in for Hub's client library: a Hub settings item.
package jetbrains.jetpass.api.settings;

import jetbrains.jetpass.api.IdItem;

public interface Settings extends IdItem {}
