// Stand-in for Hub's client library: hears Hub's events about one kind of item.
package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.event.Event;

public interface Listener<T extends IdItem> {
  void added(Event event);
  void updated(Event event);
  void removed(Event event);
}
