// Stand-in for Hub's client library: a password given by its hash.
package jetbrains.jetpass.auth.module.core.rest.client.json;

public class ShapasswordJSON {
  private String hashedValue;

  public void setHashedValue(String v) { hashedValue = v; }
}
