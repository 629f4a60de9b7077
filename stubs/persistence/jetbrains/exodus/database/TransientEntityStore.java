// Stand-in for the persistence library's transient store interface (implemented by MemoryStore).
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.PersistentEntityStore;
import kotlin.jvm.functions.Function1;

public interface TransientEntityStore {
    TransientStoreSession getThreadSession();

    <T> T transactional(Function1<? super TransientStoreSession, ? extends T> block);

    PersistentEntityStore getPersistentStore();

    void deleteEntityTypeRefactoring(String entityTypeName);
}
