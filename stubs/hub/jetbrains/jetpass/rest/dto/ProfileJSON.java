// Stand-in for Hub's client library: a user's profile as JSON.
package jetbrains.jetpass.rest.dto;

public class ProfileJSON {
  private EmailJSON email;
  private JabberJSON jabber;
  private LocaleJSON locale;

  public EmailJSON getEmail() { return email; }
  public void setEmail(EmailJSON v) { email = v; }
  public JabberJSON getJabber() { return jabber; }
  public void setJabber(JabberJSON v) { jabber = v; }
  public LocaleJSON getLocale() { return locale; }
  public void setLocale(LocaleJSON v) { locale = v; }
}
