// Stand-in for the maker's system library: handles objects of one type.
package system.base.handlers;

import org.jetbrains.annotations.NotNull;

public interface PureHandler<T> {
    void handle(@NotNull T obj);
}
