// Stand-in for the maker's accountServerMsgs library: the two message lists of the client <-> account server dialog.
package accountServerMsgs;

import clientMsgsFactory.ClientMsgFactory;

import ioBase.IdedCppSerializable;

import org.jetbrains.annotations.NotNull;

public final class AccountServerFactories {
    @NotNull
    private static final ClientMsgFactory<IdedCppSerializable, ClientCmd> CMD_INSTANCE =
            new ClientMsgFactory<>(IdedCppSerializable.class, ClientCmd.class);
    @NotNull
    private static final ClientMsgFactory<IdedCppSerializable, ServerEvent> EVENT_INSTANCE =
            new ClientMsgFactory<>(IdedCppSerializable.class, ServerEvent.class);

    private AccountServerFactories() {
    }

    /** Messages the client sends behind their id. */
    @NotNull
    public static ClientMsgFactory<IdedCppSerializable, ClientCmd> getCmdInstance() {
        return CMD_INSTANCE;
    }

    /** Messages the account server sends to the client. */
    @NotNull
    public static ClientMsgFactory<IdedCppSerializable, ServerEvent> getEventInstance() {
        return EVENT_INSTANCE;
    }

    /** Marks a message the client sends to the account server. */
    public interface ClientCmd {
    }

    /** Marks a message the account server sends to the client. */
    public interface ServerEvent {
    }
}
