// Stand-in for Hub's client library: Hub's license settings.
package jetbrains.jetpass.api.settings;

import jetbrains.jetpass.api.Service;

public interface LicenseSettings extends Settings {
  Service getService();
  String getLicenseName();
  String getLicenseKey();
}
