// Stand-in for the maker's io library: how a message is read (object factory, format version).
package io.cppSerialization;

import org.jetbrains.annotations.NotNull;

import tools.reflection.objectsFactory.ObjectSerializator;

public final class SerializationInParams {
    @NotNull
    private final ObjectSerializator factory;
    private final int version;

    public SerializationInParams(@NotNull ObjectSerializator factory, int version) {
        this.factory = factory;
        this.version = version;
    }

    @NotNull
    public ObjectSerializator getFactory() {
        return factory;
    }

    public int getVersion() {
        return version;
    }
}
