// Stand-in for Hub's client library: imports users in bulk; the result lists one item per user, in order.
package jetbrains.jetpass.importing.client;

import java.util.List;
import jetbrains.jetpass.client.RestClient;
import jetbrains.jetpass.importing.dto.json.UserBundleJSON;

public class UsersImportClient {
  private final RestClient rest;

  UsersImportClient(RestClient rest) { this.rest = rest; }

  public Result post(UserBundleJSON bundle) { return rest.post("import/users", bundle, null, Result.class); }

  public static class Result {
    private List<Item> items;

    public List<Item> getItems() { return items; }
  }

  public static class Item {
    private String id, message;

    public String getId() { return id; }
    public String getMessage() { return message; }
  }
}
