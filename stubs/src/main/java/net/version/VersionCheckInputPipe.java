// Stand-in for the maker's net library: the first input pipe of a connection, comparing protocol versions.
package net.version;

import ioBase.SerializationDataInput;
import ioBase.SerializationException;

import net.interfaces.Connection;
import net.interfaces.InputPipe;

import org.jetbrains.annotations.NotNull;

/**
 * The peer's first frame holds its version, a big-endian int (extra bytes are skipped). The
 * subclass answers in {@link #versionChecked}; then a matching version hands the connection's input
 * to the next pipe and any other closes the connection.
 */
public abstract class VersionCheckInputPipe implements InputPipe {
    private final int version;
    @NotNull
    private final Connection connection;
    @NotNull
    private final InputPipe next;

    protected VersionCheckInputPipe(int version, @NotNull Connection connection, @NotNull InputPipe next) {
        this.version = version;
        this.connection = connection;
        this.next = next;
    }

    /** Called once the peer's version is known, before the connection moves on or closes. */
    public abstract void versionChecked(boolean isGoodVersion, int ourVersion, int peerVersion);

    @Override
    public void receiveData(@NotNull SerializationDataInput in) {
        int peerVersion;
        try {
            peerVersion = in.readInt();
            in.skipMsg();
        } catch (SerializationException e) {
            connection.close("can't read the peer's version: " + e.getMessage(), e);
            return;
        }
        boolean isGood = peerVersion == version;
        versionChecked(isGood, version, peerVersion);
        if (isGood) {
            connection.attachInputPipe(next);
        } else {
            connection.close("wrong version " + peerVersion + ", expected " + version, null);
        }
    }
}
