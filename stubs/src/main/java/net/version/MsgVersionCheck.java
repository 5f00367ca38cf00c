// Stand-in for the maker's net library: an input pipe that compares the peer's message-list digests with ours.
package net.version;

import clientMsgsFactory.DigestListChecker;

import ioBase.CppOutSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import java.util.Arrays;

import net.interfaces.Connection;
import net.interfaces.InputPipe;
import net.interfaces.QueueOutPipe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wire: the peer sends one frame, an int count then that many byte arrays (each an int length and
 * its bytes), the digests of its message lists in the checkers' order. We answer with one frame
 * holding a single boolean byte (1 when every digest matches). Then a match hands the
 * connection's input to the next pipe and a mismatch closes the connection.
 */
public class MsgVersionCheck implements InputPipe {
    @NotNull
    private final DigestListChecker[] checkers;
    @NotNull
    private final Connection connection;
    @NotNull
    private final QueueOutPipe<CppOutSerializable> outPipe;
    @NotNull
    private final InputPipe next;

    public MsgVersionCheck(@NotNull DigestListChecker[] checkers, @NotNull Connection connection,
                           @NotNull QueueOutPipe<CppOutSerializable> outPipe, @NotNull InputPipe next) {
        this.checkers = checkers.clone();
        this.connection = connection;
        this.outPipe = outPipe;
        this.next = next;
    }

    @Override
    public void receiveData(@NotNull SerializationDataInput in) {
        String mismatch;
        try {
            mismatch = compare(in);
        } catch (SerializationException e) {
            connection.close("can't read the peer's message digests: " + e.getMessage(), e);
            return;
        }
        final boolean match = mismatch == null;
        outPipe.addMsgToQueue(new CppOutSerializable() {
            @Override
            public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
                out.writeBoolean(match);
            }
        });
        outPipe.flushAndSend();
        if (match) {
            connection.attachInputPipe(next);
        } else {
            connection.close(mismatch, null);
        }
    }

    /** Null when the digests match, else why not. */
    @Nullable
    private String compare(@NotNull SerializationDataInput in) throws SerializationException {
        int count = in.readInt();
        if (count != checkers.length) {
            return "peer sent " + count + " message digests, expected " + checkers.length;
        }
        for (int i = 0; i < count; ++i) {
            byte[] digest = in.readBytes();
            if (!Arrays.equals(digest, checkers[i].getDigest())) {
                return "message digest " + i + " differs";
            }
        }
        return null;
    }
}
