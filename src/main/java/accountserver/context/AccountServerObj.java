/*
 * Marker for objects kept in AccountServerContext, each indexed through its static
 * s_accountContextId field.
 */
package accountserver.context;

import system.base.ContextGroup;

@ContextGroup(indexName = "s_accountContextId")
public interface AccountServerObj {
}
