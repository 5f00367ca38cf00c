// Stand-in for the maker's accountServerMsgs library: the chosen shard is not there (any more).
package accountServerMsgs.toClient;

import accountServerMsgs.AccountServerFactories;
import accountServerMsgs.NoFieldsMsg;

public class ShardNotFoundMsg extends NoFieldsMsg implements AccountServerFactories.ServerEvent {
    public static final short ID = 9;

    public ShardNotFoundMsg() {
        super(ID);
    }
}
