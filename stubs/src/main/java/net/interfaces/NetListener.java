// Stand-in for the maker's net library: told about the connections a server accepts and loses.
package net.interfaces;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NetListener {
    /** A new connection; input reaches it only through the input pipe attached here. */
    void newConnection(@NotNull Connection connection);

    /** Called exactly once per connection, whatever closed it. */
    void connectionClosed(@NotNull Connection connection, @NotNull String reason, @Nullable Exception e);
}
