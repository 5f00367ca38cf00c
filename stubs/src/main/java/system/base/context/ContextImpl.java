// Stand-in for the maker's system library: a context with one slot per class of its group.
package system.base.context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import system.base.Context;
import system.base.ContextGroup;
import tools.reflection.ClassesLoader;

public class ContextImpl<T> implements Context<T> {
    @NotNull
    private static final Logger log = Logger.getLogger(ContextImpl.class);
    /** Number of slots of each group, known after init(). */
    @NotNull
    private static final Map<Class<?>, Integer> groupSizes = new HashMap<>();

    @NotNull
    private final Class<T> group;
    @NotNull
    private final AtomicReferenceArray<T> slots;

    public ContextImpl(@NotNull Class<T> group) {
        this.group = group;
        Integer size;
        synchronized (groupSizes) {
            size = groupSizes.get(group);
        }
        slots = new AtomicReferenceArray<>(size == null ? 0 : size);
    }

    /**
     * Gives every loaded class that implements a group interface, and declares the group's static
     * index field, its own index in that group.
     */
    public static void init() {
        synchronized (groupSizes) {
            groupSizes.clear();
            for (Class<?> groupClass : ClassesLoader.getLoadedClasses()) {
                ContextGroup annotation = groupClass.getAnnotation(ContextGroup.class);
                if (!groupClass.isInterface() || annotation == null) {
                    continue;
                }
                int index = 0;
                for (Class<?> cls : ClassesLoader.getLoadedClasses()) {
                    if (cls.isInterface() || !groupClass.isAssignableFrom(cls)) {
                        continue;
                    }
                    try {
                        Field field = cls.getDeclaredField(annotation.indexName());
                        if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) {
                            continue;
                        }
                        field.setAccessible(true);
                        field.setInt(null, index++);
                    } catch (NoSuchFieldException e) {
                        // the class shares the slot of the ancestor that declares the field
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("can't set " + annotation.indexName() + " of " + cls, e);
                    }
                }
                groupSizes.put(groupClass, index);
                log.debug(index + " context slots in group " + groupClass.getName());
            }
        }
    }

    public void add(int id, @NotNull T obj) {
        checkId(id);
        slots.set(id, obj);
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public <R extends T> R sure(int id) {
        R obj = get(id);
        if (obj == null) {
            throw new IllegalStateException("no object in slot " + id + " of " + group.getName() + " context");
        }
        return obj;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <R extends T> R get(int id) {
        return id >= 0 && id < slots.length() ? (R) slots.get(id) : null;
    }

    private void checkId(int id) {
        if (id < 0 || id >= slots.length()) {
            throw new IllegalStateException("slot " + id + " is not in " + group.getName() +
                    " context (" + slots.length() + " slots): ContextImpl.init() must run first");
        }
    }
}
