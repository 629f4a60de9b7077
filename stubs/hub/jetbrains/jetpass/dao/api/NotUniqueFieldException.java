// Stand-in for Hub's client library: a unique field (name, key, login) is taken.
package jetbrains.jetpass.dao.api;

public class NotUniqueFieldException extends DataAccessException {
  public NotUniqueFieldException(String message) { super(message); }
}
