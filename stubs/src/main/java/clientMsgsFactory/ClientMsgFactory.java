// Stand-in for the maker's clientMsgsFactory library: decodes the messages of one list by their short id.
package clientMsgsFactory;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tools.reflection.ClassesLoader;

/**
 * Knows every concrete application class that is a {@code B}, a {@code M} and an
 * {@link IdedCppSerializable}. The list is built on first use, as factories are created in static
 * initializers before the application's classes are loaded.
 */
public class ClientMsgFactory<B, M> implements DigestListChecker {
    @NotNull
    private static final Logger log = Logger.getLogger(ClientMsgFactory.class);

    @NotNull
    private final Class<B> baseClass;
    @NotNull
    private final Class<M> markerClass;
    @Nullable
    private volatile Map<Short, Constructor<? extends IdedCppSerializable>> constructors = null;
    @Nullable
    private volatile byte[] digest = null;

    public ClientMsgFactory(@NotNull Class<B> baseClass, @NotNull Class<M> markerClass) {
        this.baseClass = baseClass;
        this.markerClass = markerClass;
    }

    @NotNull
    public B deserializeObj(@NotNull SerializationDataInput in) throws SerializationException {
        short id = in.readShort();
        Constructor<? extends IdedCppSerializable> constructor = getConstructors().get(id);
        if (constructor == null) {
            throw new SerializationException("unknown message id " + id + " in " + describe());
        }
        IdedCppSerializable msg = create(constructor);
        msg.readCpp(in);
        return baseClass.cast(msg);
    }

    @Override
    @NotNull
    public byte[] getDigest() {
        byte[] result = digest;
        if (result == null) {
            StringBuilder lines = new StringBuilder();
            for (Map.Entry<Short, Constructor<? extends IdedCppSerializable>> entry : getConstructors().entrySet()) {
                lines.append(entry.getKey()).append(':')
                        .append(entry.getValue().getDeclaringClass().getSimpleName()).append('\n');
            }
            try {
                result = MessageDigest.getInstance("SHA-1").digest(lines.toString().getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("SHA-1 is not available", e);
            }
            digest = result;
        }
        return result.clone();
    }

    @NotNull
    private Map<Short, Constructor<? extends IdedCppSerializable>> getConstructors() {
        Map<Short, Constructor<? extends IdedCppSerializable>> result = constructors;
        if (result == null) {
            synchronized (this) {
                result = constructors;
                if (result == null) {
                    result = collect();
                    constructors = result;
                }
            }
        }
        return result;
    }

    @NotNull
    private Map<Short, Constructor<? extends IdedCppSerializable>> collect() {
        Map<Short, Constructor<? extends IdedCppSerializable>> byId = new TreeMap<>();
        for (Class<?> cls : ClassesLoader.getLoadedClasses()) {
            if (cls.isInterface() || Modifier.isAbstract(cls.getModifiers()) || cls.isAnonymousClass() ||
                    cls.isLocalClass() || !baseClass.isAssignableFrom(cls) || !markerClass.isAssignableFrom(cls) ||
                    !IdedCppSerializable.class.isAssignableFrom(cls)) {
                continue;
            }
            Constructor<? extends IdedCppSerializable> constructor;
            try {
                constructor = cls.asSubclass(IdedCppSerializable.class).getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(cls.getName() + " in " + describe() + " has no no-arg constructor", e);
            }
            short id;
            try {
                id = create(constructor).getID();
            } catch (SerializationException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            Constructor<? extends IdedCppSerializable> other = byId.put(id, constructor);
            if (other != null) {
                throw new IllegalStateException("message id " + id + " in " + describe() + " is used by both " +
                        other.getDeclaringClass().getName() + " and " + cls.getName());
            }
        }
        log.info(describe() + ": " + byId.size() + " messages");
        return Collections.unmodifiableMap(byId);
    }

    @NotNull
    private IdedCppSerializable create(@NotNull Constructor<? extends IdedCppSerializable> constructor)
            throws SerializationException {
        try {
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SerializationException("can't create " + constructor.getDeclaringClass().getName(), e);
        }
    }

    @NotNull
    private String describe() {
        return "message list " + baseClass.getSimpleName() + '/' + markerClass.getSimpleName();
    }
}
