// Stand-in for the persistence library's string queries, read from the in-memory store.
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.database.MemoryStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.NodeBase;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class QueryOperations {
    public static Iterable<Entity> query(String entityType, NodeBase tree) {
        return query(null, entityType, tree);
    }

    /**
     * The result is filtered into a list at the moment of the call, whereas the library returns an
     * iterable that its query engine evaluates lazily.
     */
    public static Iterable<Entity> query(Iterable<Entity> source, String entityType, NodeBase tree) {
        List<Entity> result = new ArrayList<>();
        for (Entity e : source != null ? source : queryGetAll(entityType)) {
            if (DnqUtils._instanceOf(e, entityType) && tree.matches(e)) result.add(e);
        }
        return result;
    }

    public static Entity getFirst(Iterable<Entity> it) {
        Iterator<Entity> i = it.iterator();
        return i.hasNext() ? i.next() : null;
    }

    public static Iterable<Entity> queryGetAll(String entityType) {
        return new ArrayList<>(MemoryStore.INSTANCE.all(entityType));
    }

    public static Iterable<Entity> empty(String entityType) {
        return Collections.emptyList();
    }
}
