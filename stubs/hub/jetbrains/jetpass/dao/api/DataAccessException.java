// Stand-in for Hub's client library: a failed Hub data access.
package jetbrains.jetpass.dao.api;

public class DataAccessException extends RuntimeException {
  public DataAccessException(String message) { super(message); }
}
