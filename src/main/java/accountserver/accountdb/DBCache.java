package accountserver.accountdb;

import accountserver.accountdb.dataset.HashAlgorithm;

import dbcommons.dataset.PersistentResourceId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

import tools.concurrent.ThreadSafe;

/**
 * The hash algorithms known to the server, read once when the first context is made. The map is
 * shared by the factory's contexts and may be added to at run time.
 */
@ThreadSafe
public class DBCache {
    @NotNull
    private final Map<PersistentResourceId, HashAlgorithm> hashAlgorithms = new ConcurrentHashMap<>();
    @NotNull
    private final HashAlgorithm defaultHashAlgorithm;

    public DBCache(@NotNull final Iterable<HashAlgorithm> algorithms, @NotNull final HashAlgorithm defaultHashAlgorithm) {
        for (HashAlgorithm algorithm : algorithms) {
            hashAlgorithms.put(algorithm.getPersistentId(), algorithm);
        }
        // Put last, so the default replaces any entry with the same id and is always in the map.
        hashAlgorithms.put(defaultHashAlgorithm.getPersistentId(), defaultHashAlgorithm);
        this.defaultHashAlgorithm = defaultHashAlgorithm;
    }

    @NotNull
    public Map<PersistentResourceId, HashAlgorithm> getHashAlgorithms() {
        // The live map, not a copy: an algorithm added through it is seen by every context sharing
        // this cache.
        return hashAlgorithms;
    }

    @NotNull
    public HashAlgorithm getDefaultHashAlgorithm() {
        return defaultHashAlgorithm;
    }
}
