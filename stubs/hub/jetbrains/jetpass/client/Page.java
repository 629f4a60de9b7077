// Stand-in for Hub's client library: one page of items (total counts all matching items).
package jetbrains.jetpass.client;

import java.util.List;

public class Page<T> {
  private List<T> items;
  private long total;

  public List<T> getItems() { return items == null ? List.of() : items; }
  public long getTotal() { return total; }
}
