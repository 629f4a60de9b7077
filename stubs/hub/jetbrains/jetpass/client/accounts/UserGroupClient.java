// Stand-in for Hub's client library: REST client for user groups.
package jetbrains.jetpass.client.accounts;

import java.util.List;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.RestClient;
import jetbrains.jetpass.rest.dto.UserGroupJSON;

public class UserGroupClient {
  private final RestClient rest;

  public UserGroupClient(RestClient rest) { this.rest = rest; }

  public static BaseFilter.Any filter() { return new BaseFilter.Any(); }

  public Page getUserGroupPage(BaseFilter<?> filter, Partial<?> partial) { return rest.page("usergroups", filter, partial, Page.class); }
  public UserGroupJSON getUserGroup(String id, FieldPartial<?> partial) { return rest.find("usergroups/" + id, UserGroupJSON.class, partial); }
  public UserGroupJSON createUserGroup(UserGroupJSON group, Partial<?> partial) { return rest.post("usergroups", group, partial, UserGroupJSON.class); }
  public UsersClient getUsersClient(String groupId) { return new UsersClient(rest, "usergroups/" + groupId + "/users"); }

  public static class Page extends jetbrains.jetpass.client.Page<UserGroupJSON> {
    public List<UserGroupJSON> getUsergroups() { return getItems(); }
  }

  /** The members of a group or team. */
  public static class UsersClient {
    private final RestClient rest;
    private final String path;

    UsersClient(RestClient rest, String path) { this.rest = rest; this.path = path; }

    public void removeUser(String userId) { rest.delete(path + "/" + userId); }
  }
}
