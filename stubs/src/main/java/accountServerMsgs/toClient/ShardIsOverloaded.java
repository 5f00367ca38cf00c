// Stand-in for the maker's accountServerMsgs library: the chosen shard's queue is full.
package accountServerMsgs.toClient;

import accountServerMsgs.AccountServerFactories;
import accountServerMsgs.NoFieldsMsg;

public class ShardIsOverloaded extends NoFieldsMsg implements AccountServerFactories.ServerEvent {
    public static final short ID = 10;

    public ShardIsOverloaded() {
        super(ID);
    }
}
