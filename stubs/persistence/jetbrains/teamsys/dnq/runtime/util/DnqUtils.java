// Stand-in for the persistence library's static store helpers.
package jetbrains.teamsys.dnq.runtime.util;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.database.MemoryStore;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DnqUtils {
    /** Entity type name to the host's persistent class instance, filled by the host. */
    public static final Map<String, BasePersistentClassImpl> PERSISTENT_CLASSES = new ConcurrentHashMap<>();

    public static TransientEntityStore getTransientStore() {
        return MemoryStore.INSTANCE;
    }

    public static Entity cast(Entity e, String entityType) {
        if (e != null && !_instanceOf(e, entityType)) throw new ClassCastException(e + " is not a " + entityType);
        return e;
    }

    public static boolean _instanceOf(Entity e, String entityType) {
        return e != null && MemoryStore.INSTANCE.instanceOf(e.getType(), entityType);
    }

    public static BasePersistentClassImpl getPersistentClassInstance(Entity e, String entityType) {
        return PERSISTENT_CLASSES.get(entityType);
    }
}
