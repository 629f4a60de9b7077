// Stand-in for Hub's client library: paging and query parameters of a list request.
package jetbrains.jetpass.client;

public abstract class BaseFilter<F extends BaseFilter<F>> {
  private Integer top, skip;
  private String query;
  private Boolean archived;

  public F top(int n) { top = n; return self(); }
  public F skip(int n) { skip = n; return self(); }
  public F query(String q) { query = q; return self(); }
  public F archived(Boolean includeArchived) { archived = includeArchived; return self(); }

  Object[] params() { return new Object[] {"top", top, "skip", skip, "query", query, "archived", archived}; }

  @SuppressWarnings("unchecked")
  private F self() { return (F) this; }

  public static final class Any extends BaseFilter<Any> {}
}
