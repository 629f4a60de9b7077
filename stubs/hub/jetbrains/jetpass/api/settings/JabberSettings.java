// Stand-in for Hub's client library: Hub's Jabber settings.
package jetbrains.jetpass.api.settings;

public interface JabberSettings extends Settings {
  Boolean isEnabled();
  String getHost();
  String getServiceName();
  Integer getPort();
  String getLogin();
  String getPassword();
}
