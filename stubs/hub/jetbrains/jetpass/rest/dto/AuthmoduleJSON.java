// Stand-in for Hub's client library: an auth module as JSON (the base of the specific kinds).
package jetbrains.jetpass.rest.dto;

public class AuthmoduleJSON extends IdJSON {
  private String name, type;

  public String getName() { return name; }
  public void setName(String v) { name = v; }
  public String getType() { return type; }
  public void setType(String v) { type = v; }
}
