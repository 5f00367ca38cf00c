// Stand-in for the maker's tools library: a hash map from a key to a collection of values.
package tools.containers.hashMaps;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiHashMap<K, V, C extends Collection<V>> {
    @NotNull
    private final Map<K, C> map = new HashMap<>();
    @NotNull
    private final Supplier<C> collectionFactory;

    public MultiHashMap(@NotNull Supplier<C> collectionFactory) {
        this.collectionFactory = collectionFactory;
    }

    public void put(K key, V value) {
        map.computeIfAbsent(key, k -> collectionFactory.get()).add(value);
    }

    @NotNull
    public Set<K> keys() {
        return map.keySet();
    }

    @Nullable
    public C getValues(K key) {
        return map.get(key);
    }
}
