// Stand-in for Hub's client library: Hub's SMTP settings as JSON.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.settings.SMTPSettings;

public class SmtpSettingsJSON extends IdJSON implements SMTPSettings {
  private Boolean enabled;
  private String host, protocol, from, login, password;
  private Integer port;
  private KeyStoreJSON keyStore;

  public Boolean isEnabled() { return enabled; }
  public Boolean getEnabled() { return enabled; }
  public void setEnabled(Boolean v) { enabled = v; }
  public String getHost() { return host; }
  public void setHost(String v) { host = v; }
  public Integer getPort() { return port; }
  public void setPort(Integer v) { port = v; }
  public String getProtocol() { return protocol; }
  public void setProtocol(String v) { protocol = v; }
  public String getFrom() { return from; }
  public void setFrom(String v) { from = v; }
  public String getLogin() { return login; }
  public void setLogin(String v) { login = v; }
  public String getPassword() { return password; }
  public void setPassword(String v) { password = v; }
  public KeyStoreJSON getKeyStore() { return keyStore; }
  public void setKeyStore(KeyStoreJSON v) { keyStore = v; }
}
