// Stand-in for Hub's client library: Hub's public settings.
package jetbrains.jetpass.api.settings;

import jetbrains.jetpass.rest.dto.LocaleJSON;

public interface PublicSettings extends Settings {
  LocaleJSON getLocale();
  Boolean isEmailVerificationRequired();
}
