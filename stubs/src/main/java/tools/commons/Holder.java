// Stand-in for the maker's tools library: a mutable box for a value set inside a callback.
package tools.commons;

import org.jetbrains.annotations.Nullable;

public class Holder<T> {
    @Nullable
    private T value;

    public Holder() {
    }

    public Holder(@Nullable T value) {
        this.value = value;
    }

    @Nullable
    public T get() {
        return value;
    }

    public void put(@Nullable T value) {
        this.value = value;
    }
}
