// Stand-in for Hub's client library: a Jabber account as JSON.
package jetbrains.jetpass.rest.dto;

public class JabberJSON {
  private String jabber;

  public String getJabber() { return jabber; }
  public void setJabber(String v) { jabber = v; }
}
