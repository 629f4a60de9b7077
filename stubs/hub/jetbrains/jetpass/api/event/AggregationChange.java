// Stand-in for Hub's client library: a change of an embedded object, with the changes of its fields.
package jetbrains.jetpass.api.event;

import java.util.List;

public class AggregationChange extends Event.Change {
  private List<Event.Change> childChanges;

  public List<Event.Change> getChildChanges() { return childChanges == null ? List.of() : childChanges; }
}
