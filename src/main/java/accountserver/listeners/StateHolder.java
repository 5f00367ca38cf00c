/*
 * Groups the session, shard and connected-client holders so that one tickable can drive them and
 * callers can reach all three.
 */
package accountserver.listeners;

import accountserver.session.SessionHolder;
import accountserver.shard.ShardsHolder;

import org.jetbrains.annotations.NotNull;

import system.base.Context;
import system.base.context.Global;
import system.base.tickables.Tickable;

public class StateHolder implements Tickable {
    @NotNull
    private final SessionHolder sessionHolder;
    @NotNull
    private final ShardsHolder shardsHolder;
    @NotNull
    private final ConnectedClientsHolder clientsHolder;

    public StateHolder(@NotNull SessionHolder sessionHolder, @NotNull ShardsHolder shardsHolder, @NotNull ConnectedClientsHolder clientsHolder) {
        this.sessionHolder = sessionHolder;
        this.shardsHolder = shardsHolder;
        this.clientsHolder = clientsHolder;
    }

    @Override
    public void tick(@NotNull Context<Global> context) {
        // Only sessions and shards are ticked, sessions first; the clients holder is kept just for
        // its getter.
        sessionHolder.tick(context);
        shardsHolder.tick(context);
    }

    @NotNull
    public ConnectedClientsHolder getClientsHolder() {
        return clientsHolder;
    }

    @NotNull
    public SessionHolder getSessionHolder() {
        return sessionHolder;
    }

    @NotNull
    public ShardsHolder getShardsHolder() {
        return shardsHolder;
    }
}
