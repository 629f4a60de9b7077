// Stand-in for Hub's client library: an item with an id and the ids it absorbed (aliases).
package jetbrains.jetpass.api;

public interface IdItem {
  String getId();
  Iterable<Alias> getAliases();

  class Alias {
    private String id, action;

    public String getId() { return id; }
    public String getAction() { return action; }
  }
}
