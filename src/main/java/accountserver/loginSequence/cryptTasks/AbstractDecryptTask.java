/*
 * Adds to the crypt task the raw bytes received from the client and the account server context,
 * for tasks that decode a client message and then consult server-side helpers. Both are only
 * stored and handed out; getData returns the same array it was given, not a copy.
 */
package accountserver.loginSequence.cryptTasks;

import accountserver.context.AccountServerContext;

import ioBase.CppOutSerializable;

import net.interfaces.Connection;
import net.interfaces.QueueOutPipe;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractDecryptTask extends AbstractCryptTask {
    @NotNull
    private final byte[] data;
    @NotNull
    private final AccountServerContext context;

    public AbstractDecryptTask(@NotNull byte[] data,
                               @NotNull AccountServerContext context,
                               @NotNull RSACrypter rsaCrypter,
                               @NotNull Connection conneciton,
                               @NotNull QueueOutPipe<CppOutSerializable> outPipe) {
        super(rsaCrypter, conneciton, outPipe);
        this.data = data;
        this.context = context;
    }

    @NotNull
    public AccountServerContext getContext() {
        return context;
    }

    @NotNull
    public byte[] getData() {
        return data;
    }
}
