// Stand-in for Hub's client library: Hub has no such item.
package jetbrains.jetpass.dao.api;

public class ItemNotFoundException extends DataAccessException {
  public ItemNotFoundException(String message) { super(message); }
}
