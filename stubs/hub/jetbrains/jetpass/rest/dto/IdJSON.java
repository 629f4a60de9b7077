// Stand-in for Hub's client library: base of the JSON items; two items are equal when their ids are.
package jetbrains.jetpass.rest.dto;

import java.util.List;
import jetbrains.jetpass.api.IdItem;

public class IdJSON implements IdItem {
  private String id;
  private List<IdItem.Alias> aliases;

  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
  public Iterable<IdItem.Alias> getAliases() { return aliases == null ? List.of() : aliases; }

  @Override public boolean equals(Object o) { return o == this || id != null && o instanceof IdJSON && id.equals(((IdJSON) o).id); }
  @Override public int hashCode() { return id == null ? System.identityHashCode(this) : id.hashCode(); }
  @Override public String toString() { return getClass().getSimpleName() + "(" + id + ")"; }

  static <T extends IdJSON> T ref(T item, String id) { item.setId(id); return item; }
}
