// Stand-in for the maker's system library: something the main loop ticks.
package system.base.tickables;

import org.jetbrains.annotations.NotNull;

import system.base.Context;
import system.base.context.Global;

public interface Tickable {
    void tick(@NotNull Context<Global> context);
}
