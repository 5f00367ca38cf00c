// Stand-in for the maker's system library: the tickables of the main loop; they may be added and removed during a tick.
package system.base.tickables;

import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

import system.base.Context;
import system.base.context.Global;

public class Tickables implements Tickable {
    @NotNull
    private final CopyOnWriteArrayList<Tickable> tickables = new CopyOnWriteArrayList<>();

    public void add(@NotNull Tickable tickable) {
        tickables.add(tickable);
    }

    public void remove(@NotNull Tickable tickable) {
        tickables.remove(tickable);
    }

    public void tick(@NotNull Context<Global> context) {
        for (Tickable tickable : tickables) {
            tickable.tick(context);
        }
    }
}
