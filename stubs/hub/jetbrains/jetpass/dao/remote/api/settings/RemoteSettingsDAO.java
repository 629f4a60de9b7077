// Stand-in for Hub's client library: access to Hub's settings.
package jetbrains.jetpass.dao.remote.api.settings;

import jetbrains.jetpass.api.settings.LicenseSettings;
import jetbrains.jetpass.api.settings.PublicSettings;
import jetbrains.jetpass.api.settings.Settings;
import jetbrains.jetpass.dao.api.MutableDAO;

public interface RemoteSettingsDAO extends MutableDAO<Settings> {
  PublicSettings getPublicSettings();
  LicenseSettings getLicenseSettings();
}
