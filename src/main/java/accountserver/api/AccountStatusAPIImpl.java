/*
 * Reports status text: shard details come from the held ShardsHolder and network details from the
 * static NetEngine.getNetInfo.
 */
package accountserver.api;

import accountserver.shard.ShardsHolder;

import api.account.AccountStatusAPIInterface;

import java.io.IOException;

import net.listenThread.NetEngine;

import org.jetbrains.annotations.NotNull;

public class AccountStatusAPIImpl implements AccountStatusAPIInterface {
    @NotNull
    private final transient ShardsHolder shardsHoler;

    public AccountStatusAPIImpl(@NotNull final ShardsHolder shardsHoler) {
        this.shardsHoler = shardsHoler;
    }

    @NotNull
    public String getShardsInfo() {
        return shardsHoler.getFullInfo();
    }

    @NotNull
    public String getNetInfo() {
        final String toReturn;
        try {
            toReturn = NetEngine.getNetInfo();
        } catch (IOException e) {
            // An IOException becomes an "Error: " message, and a null result becomes the string
            // "null", so this method never returns null.
            return "Error: " + e.getMessage();
        }
        return toReturn == null ? "null" : toReturn;
    }
}
