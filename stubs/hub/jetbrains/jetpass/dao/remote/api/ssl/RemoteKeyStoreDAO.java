// Stand-in for Hub's client library: access to Hub's key stores.
package jetbrains.jetpass.dao.remote.api.ssl;

import jetbrains.jetpass.api.ssl.KeyStore;
import jetbrains.jetpass.dao.api.MutableDAO;

public interface RemoteKeyStoreDAO extends MutableDAO<KeyStore> {}
