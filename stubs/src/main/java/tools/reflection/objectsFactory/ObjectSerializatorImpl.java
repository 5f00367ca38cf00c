// Stand-in for the maker's tools library: the reflection-based object factory of messages.
package tools.reflection.objectsFactory;

import ioBase.SerializationException;

import java.lang.reflect.Constructor;

import org.jetbrains.annotations.NotNull;

public class ObjectSerializatorImpl implements ObjectSerializator {
    @NotNull
    private static final ObjectSerializatorImpl SIMPLE = new ObjectSerializatorImpl();

    @NotNull
    public static ObjectSerializatorImpl simpleInstance() {
        return SIMPLE;
    }

    protected ObjectSerializatorImpl() {
    }

    @NotNull
    @Override
    public <T> T create(@NotNull Class<T> cls) throws SerializationException {
        try {
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new SerializationException("can't create an instance of " + cls.getName(), e);
        }
    }
}
