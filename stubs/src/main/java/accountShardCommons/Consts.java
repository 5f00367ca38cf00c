// Stand-in for the maker's accountShardCommons library: network settings of the account server <-> front-end link.
package accountShardCommons;

import net.connectConfig.BuffSize;
import net.connectConfig.Lag;

import org.jetbrains.annotations.NotNull;

public final class Consts {
    @NotNull
    public static final BuffSize ACCOUNT_SRV_SHARD_NET_BUFF_SIZE = BuffSize.get(65536);
    @NotNull
    public static final Lag ACCOUNT_SRV_NET_WRITE_LAG = Lag.get(10, 0);

    private Consts() {
    }
}
