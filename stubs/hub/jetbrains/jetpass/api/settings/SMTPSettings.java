// Stand-in for Hub's client library: Hub's SMTP settings.
package jetbrains.jetpass.api.settings;

public interface SMTPSettings extends Settings {
  Boolean isEnabled();
  String getHost();
  Integer getPort();
  String getFrom();
  String getLogin();
  String getPassword();
  String getProtocol();
}
