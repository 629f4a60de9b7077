// Stand-in for Hub's client library: a service's license data as JSON.
package jetbrains.jetpass.rest.dto;

public class LicenseJSON {
  private String licenseName, licenseKey;

  public String getLicenseName() { return licenseName; }
  public void setLicenseName(String v) { licenseName = v; }
  public String getLicenseKey() { return licenseKey; }
  public void setLicenseKey(String v) { licenseKey = v; }
}
