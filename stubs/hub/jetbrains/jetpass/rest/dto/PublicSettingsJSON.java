// Stand-in for Hub's client library: Hub's public settings as JSON.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.settings.PublicSettings;

public class PublicSettingsJSON extends IdJSON implements PublicSettings {
  private LocaleJSON locale;
  private String companyLogo;
  private Boolean hubMottoHidden, emailVerificationRequired;

  public LocaleJSON getLocale() { return locale; }
  public void setLocale(LocaleJSON v) { locale = v; }
  public String getCompanyLogo() { return companyLogo; }
  public void setCompanyLogo(String v) { companyLogo = v; }
  public Boolean getHubMottoHidden() { return hubMottoHidden; }
  public void setHubMottoHidden(Boolean v) { hubMottoHidden = v; }
  public Boolean isEmailVerificationRequired() { return emailVerificationRequired; }
}
