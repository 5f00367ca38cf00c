// Stand-in for the maker's io library: the sub-configuration at a key; the empty key gives the root node.
package io.replay;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.SubnodeConfiguration;
import org.jetbrains.annotations.NotNull;

public final class CfgCreator {
    private CfgCreator() {
    }

    @NotNull
    public static SubnodeConfiguration subNode(@NotNull HierarchicalConfiguration config, @NotNull String key) {
        return key.isEmpty() ? new SubnodeConfiguration(config, config.getRootNode()) : config.configurationAt(key);
    }
}
