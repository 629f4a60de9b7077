// Stand-in for Hub's client library: a service as JSON.
package jetbrains.jetpass.rest.dto;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import jetbrains.jetpass.api.Service;

public class ServiceJSON extends IdJSON implements Service {
  private String key, secret, name, homeUrl, iconUrl, applicationName, version, vendor, userUriPattern, groupUriPattern;
  private Calendar releaseDate;
  private LicenseJSON licenseSettings;
  private Set<RoleJSON> defaultRoles;
  private Collection<String> redirectUris;
  private Boolean trusted;
  private List<PermissionJSON> permissions;

  public String getKey() { return key; }
  public void setKey(String v) { key = v; }
  public String getSecret() { return secret; }
  public void setSecret(String v) { secret = v; }
  public String getName() { return name; }
  public void setName(String v) { name = v; }
  public String getHomeUrl() { return homeUrl; }
  public void setHomeUrl(String v) { homeUrl = v; }
  public String getIconUrl() { return iconUrl; }
  public void setIconUrl(String v) { iconUrl = v; }
  public String getApplicationName() { return applicationName; }
  public void setApplicationName(String v) { applicationName = v; }
  public String getVersion() { return version; }
  public void setVersion(String v) { version = v; }
  public String getVendor() { return vendor; }
  public void setVendor(String v) { vendor = v; }
  public Calendar getReleaseDate() { return releaseDate; }
  public void setReleaseDate(Calendar v) { releaseDate = v; }
  public String getUserUriPattern() { return userUriPattern; }
  public void setUserUriPattern(String v) { userUriPattern = v; }
  public String getGroupUriPattern() { return groupUriPattern; }
  public void setGroupUriPattern(String v) { groupUriPattern = v; }
  public LicenseJSON getLicenseSettings() { return licenseSettings; }
  public void setLicenseSettings(LicenseJSON v) { licenseSettings = v; }
  public Set<RoleJSON> getDefaultRoles() { return defaultRoles; }
  public void setDefaultRoles(Set<RoleJSON> v) { defaultRoles = v; }
  public Collection<String> getRedirectUris() { return redirectUris; }
  public void setRedirectUris(Collection<String> v) { redirectUris = v; }
  public Boolean isTrusted() { return trusted; }
  public Boolean getTrusted() { return trusted; }
  public void setTrusted(Boolean v) { trusted = v; }
  public List<PermissionJSON> getPermissions() { return permissions == null ? List.of() : permissions; }
}
