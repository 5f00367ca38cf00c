// Stand-in for the maker's system library: a thread-safe dispatcher keyed by the object's exact class.
package system.base.handlers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import asserts.Verify;

import org.jetbrains.annotations.NotNull;

public class DispatcherImpl implements Dispatcher {
    @NotNull
    private final Map<Class<?>, PureHandler<?>> handlers = new ConcurrentHashMap<>();

    public <T> void addHandler(@NotNull Class<T> handledClass, @NotNull PureHandler<? super T> handler) {
        handlers.put(handledClass, handler);
    }

    @SuppressWarnings("unchecked")
    public boolean handle(@NotNull Object obj) {
        PureHandler<Object> handler = (PureHandler<Object>) handlers.get(obj.getClass());
        if (handler == null) {
            Verify.warning("no handler for " + obj.getClass().getName());
            return false;
        }
        handler.handle(obj);
        return true;
    }
}
