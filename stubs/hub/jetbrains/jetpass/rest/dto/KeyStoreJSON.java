// Stand-in for Hub's client library: a key store as JSON.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.ssl.KeyStore;

public class KeyStoreJSON extends IdJSON implements KeyStore {
  private String name;
  private KeyStoreDataJSON data;

  public String getName() { return name; }
  public void setName(String v) { name = v; }
  public KeyStoreDataJSON getData() { return data; }
  public void setData(KeyStoreDataJSON v) { data = v; }
}
