// Stand-in for the maker's tools library: makes the empty objects that a message is read into.
package tools.reflection.objectsFactory;

import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public interface ObjectSerializator {
    /** A new instance of {@code cls}, made by its no-arg constructor. */
    @NotNull
    <T> T create(@NotNull Class<T> cls) throws SerializationException;
}
