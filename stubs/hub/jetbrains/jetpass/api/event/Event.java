// Stand-in for Hub's client library: a change Hub reports (added, updated or removed).
package jetbrains.jetpass.api.event;

import java.util.List;

public class Event {
  private long id;
  private String type, targetType, targetId, author;
  private List<Change> changes;

  public long getId() { return id; }
  public String getType() { return type; }
  public String getTargetType() { return targetType; }
  public String getTargetId() { return targetId; }
  public String getAuthor() { return author; }
  public List<Change> getChanges() { return changes == null ? List.of() : changes; }

  public static class Change {
    private String fieldName;

    public String getFieldName() { return fieldName; }
  }
}
