// Stand-in for Hub's client library: REST client for key stores.
package jetbrains.jetpass.client.accounts;

import java.util.List;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.RestClient;
import jetbrains.jetpass.rest.dto.KeyStoreJSON;

public class KeyStoreClient {
  private final RestClient rest;

  public KeyStoreClient(RestClient rest) { this.rest = rest; }

  public Page getKeyStorePage(BaseFilter<?> filter, Partial<?> partial) { return rest.page("keystores", filter, partial, Page.class); }
  public KeyStoreJSON getKeyStore(String id, Partial<?> partial) { return rest.find("keystores/" + id, KeyStoreJSON.class, partial); }
  public KeyStoreJSON createKeyStore(KeyStoreJSON store, Partial<?> partial) { return rest.post("keystores", store, partial, KeyStoreJSON.class); }
  public void updateKeyStore(String id, KeyStoreJSON store) { rest.update("keystores/" + id, store); }
  public void deleteKeyStore(String id) { rest.delete("keystores/" + id); }

  public static class Page extends jetbrains.jetpass.client.Page<KeyStoreJSON> {
    public List<KeyStoreJSON> getKeystores() { return getItems(); }
  }
}
