// Stand-in for Hub's client library: Hub's Jabber settings as JSON.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.settings.JabberSettings;

public class JabberSettingsJSON extends IdJSON implements JabberSettings {
  private Boolean enabled, saslEnabled;
  private String host, serviceName, login, password;
  private Integer port;

  public Boolean isEnabled() { return enabled; }
  public Boolean getEnabled() { return enabled; }
  public void setEnabled(Boolean v) { enabled = v; }
  public String getHost() { return host; }
  public void setHost(String v) { host = v; }
  public Integer getPort() { return port; }
  public void setPort(Integer v) { port = v; }
  public String getServiceName() { return serviceName; }
  public void setServiceName(String v) { serviceName = v; }
  public String getLogin() { return login; }
  public void setLogin(String v) { login = v; }
  public String getPassword() { return password; }
  public void setPassword(String v) { password = v; }
  public Boolean getSaslEnabled() { return saslEnabled; }
  public void setSaslEnabled(Boolean v) { saslEnabled = v; }
}
