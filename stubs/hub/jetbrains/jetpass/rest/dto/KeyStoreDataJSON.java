// Stand-in for Hub's client library: the bytes and password of a key store.
package jetbrains.jetpass.rest.dto;

public class KeyStoreDataJSON {
  private String bytes, password;

  public String getBytes() { return bytes; }
  public void setBytes(String v) { bytes = v; }
  public String getPassword() { return password; }
  public void setPassword(String v) { password = v; }
}
