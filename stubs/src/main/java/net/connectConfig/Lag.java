// Stand-in for the maker's net library: how long queued output may wait before it is written, in ms.
package net.connectConfig;

import org.jetbrains.annotations.NotNull;

public final class Lag {
    private final int writeLag;
    private final int readLag;

    private Lag(int writeLag, int readLag) {
        this.writeLag = writeLag;
        this.readLag = readLag;
    }

    @NotNull
    public static Lag get(int writeLag, int readLag) {
        return new Lag(writeLag, readLag);
    }

    public int getWriteLag() {
        return writeLag;
    }

    public int getReadLag() {
        return readLag;
    }
}
