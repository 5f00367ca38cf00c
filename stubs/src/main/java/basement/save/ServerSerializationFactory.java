// Stand-in for the maker's basement library: the object factory the server reads its messages with.
package basement.save;

import org.jetbrains.annotations.NotNull;

import tools.reflection.objectsFactory.ObjectSerializatorImpl;

public final class ServerSerializationFactory extends ObjectSerializatorImpl {
    @NotNull
    private static final ServerSerializationFactory INSTANCE = new ServerSerializationFactory();

    @NotNull
    public static ServerSerializationFactory instance() {
        return INSTANCE;
    }

    private ServerSerializationFactory() {
    }
}
