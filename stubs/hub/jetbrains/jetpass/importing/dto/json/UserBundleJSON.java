// Stand-in for Hub's client library: users sent to Hub in one import.
package jetbrains.jetpass.importing.dto.json;

import java.util.List;
import jetbrains.jetpass.rest.dto.UserJSON;

public class UserBundleJSON {
  private List<UserJSON> users;

  public List<UserJSON> getUsers() { return users; }
  public void setUsers(List<UserJSON> v) { users = v; }
}
