// Stand-in for the maker's api library: the server's shard and network state as text.
package api.account;

import org.jetbrains.annotations.NotNull;

public interface AccountStatusAPIInterface {
    @NotNull
    String getShardsInfo();

    @NotNull
    String getNetInfo();
}
