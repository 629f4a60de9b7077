// Stand-in for Hub's client library: access to one kind of Hub item, with listeners for its events.
package jetbrains.jetpass.dao.api;

import java.util.List;
import jetbrains.jetpass.api.IdItem;

public interface MutableDAO<T extends IdItem> {
  void addListener(Listener<T> listener);
  /** Null when Hub has no such item. */
  T get(String id);
  Iterable<T> getAllItems();
  /** Throws NotUniqueFieldException when a unique field is taken. */
  T create(T item);
  void update(String id, T item);
  /** Throws ItemNotFoundException when Hub has no such item. */
  void delete(String id);
  /** Null when nothing has this name. */
  List<T> getByName(String name);
}
