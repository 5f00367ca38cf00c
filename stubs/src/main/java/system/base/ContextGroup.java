// Stand-in for the maker's system library: marks an interface whose implementations get context slots.
package system.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContextGroup {
    /** Name of the static int field, in each implementing class, that receives the class's slot index. */
    String indexName();
}
