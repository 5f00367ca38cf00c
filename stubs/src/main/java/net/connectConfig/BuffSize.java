// Stand-in for the maker's net library: the size of a connection's read and write buffers.
package net.connectConfig;

import org.jetbrains.annotations.NotNull;

public final class BuffSize {
    private final int size;

    private BuffSize(int size) {
        this.size = size;
    }

    @NotNull
    public static BuffSize get(int size) {
        return new BuffSize(size);
    }

    public int getSize() {
        return size;
    }
}
