// Stand-in for Hub's client library: an email address as JSON.
package jetbrains.jetpass.rest.dto;

public class EmailJSON {
  private String email;
  private Boolean verified;

  public String getEmail() { return email; }
  public void setEmail(String v) { email = v; }
  public Boolean getVerified() { return verified; }
  public void setVerified(Boolean v) { verified = v; }
}
