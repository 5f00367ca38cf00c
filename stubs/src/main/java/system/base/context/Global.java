// Stand-in for the maker's system library: the group of process-wide objects handed to every tick.
package system.base.context;

import system.base.ContextGroup;

@ContextGroup(indexName = "s_globalContextId")
public interface Global {
}
