// Stand-in for Hub's client library: a user's VCS user name as JSON.
package jetbrains.jetpass.rest.dto;

public class VcsUserNameJSON {
  private String name;

  public VcsUserNameJSON() {}

  public VcsUserNameJSON(VcsUserNameJSON source) { name = source.name; }

  public String getName() { return name; }
}
