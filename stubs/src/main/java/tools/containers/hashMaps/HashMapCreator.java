// Stand-in for the maker's tools library: factories of multi-valued hash maps.
package tools.containers.hashMaps;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class HashMapCreator {
    private HashMapCreator() {
    }

    /** A map from a key to the set of its values. */
    @NotNull
    public static <K, V> MultiHashMap<K, V, Set<V>> createGrove() {
        return new MultiHashMap<K, V, Set<V>>(HashSet::new);
    }
}
