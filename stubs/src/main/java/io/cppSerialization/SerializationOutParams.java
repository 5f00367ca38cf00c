// Stand-in for the maker's io library: how a message is written (format version).
package io.cppSerialization;

public final class SerializationOutParams {
    private final int version;

    public SerializationOutParams(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
