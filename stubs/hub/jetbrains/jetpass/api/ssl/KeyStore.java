// Stand-in for Hub's client library: a key store kept in Hub.
package jetbrains.jetpass.api.ssl;

import jetbrains.jetpass.api.IdItem;

public interface KeyStore extends IdItem {}
