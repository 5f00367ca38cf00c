// Stand-in for the maker's system library: hands each object to the handler of its class.
package system.base.handlers;

import org.jetbrains.annotations.NotNull;

public interface Dispatcher {
    <T> void addHandler(@NotNull Class<T> handledClass, @NotNull PureHandler<? super T> handler);

    /** Returns false when no handler takes the object's class. */
    boolean handle(@NotNull Object obj);
}
