// Stand-in for the maker's tools library: marks a type or method as safe to call from any thread.
package tools.concurrent;

import java.lang.annotation.Documented;

@Documented
public @interface ThreadSafe {
}
