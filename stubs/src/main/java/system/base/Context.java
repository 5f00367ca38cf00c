// Stand-in for the maker's system library: a set of objects found by their class's slot index.
package system.base;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Context<T> {
    void add(int id, @NotNull T obj);

    /** The object in the slot; fails when the slot is empty. */
    @NotNull
    <R extends T> R sure(int id);

    @Nullable
    <R extends T> R get(int id);
}
