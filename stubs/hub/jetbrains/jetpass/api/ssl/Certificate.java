// Stand-in for Hub's client library: a trusted certificate kept in Hub.
package jetbrains.jetpass.api.ssl;

import jetbrains.jetpass.api.IdItem;

public interface Certificate extends IdItem {}
