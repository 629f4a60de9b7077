// Stand-in for Hub's client library: Hub's license settings (also what the client reads them into).
package jetbrains.jetpass.pojo.api.settings;

import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.settings.LicenseSettings;
import jetbrains.jetpass.rest.dto.IdJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;

public class LicenseSettingsImpl extends IdJSON implements LicenseSettings {
  private ServiceJSON service;
  private String licenseName, licenseKey;

  public Service getService() { return service; }
  public void setService(Service v) { service = new ServiceJSON(); service.setId(v == null ? null : v.getId()); }
  public String getLicenseName() { return licenseName; }
  public void setLicenseName(String v) { licenseName = v; }
  public String getLicenseKey() { return licenseKey; }
  public void setLicenseKey(String v) { licenseKey = v; }
}
