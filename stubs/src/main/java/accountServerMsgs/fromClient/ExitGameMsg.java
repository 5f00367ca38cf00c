// Stand-in for the maker's accountServerMsgs library: the client leaves instead of choosing a shard.
package accountServerMsgs.fromClient;

import accountServerMsgs.AccountServerFactories;
import accountServerMsgs.NoFieldsMsg;

public class ExitGameMsg extends NoFieldsMsg implements AccountServerFactories.ClientCmd {
    public static final short ID = 21;

    public ExitGameMsg() {
        super(ID);
    }
}
