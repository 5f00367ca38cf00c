// Stand-in for the maker's tools library: the server's XML config, whose root node is server().
package tools.commons.cfgLoad;

import java.io.IOException;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.jetbrains.annotations.NotNull;

public class ServerBaseConfig {
    @NotNull
    private final HierarchicalConfiguration server;

    public ServerBaseConfig(@NotNull HierarchicalConfiguration server) {
        this.server = server;
    }

    @NotNull
    public static ServerBaseConfig load(@NotNull String fileName) throws IOException {
        try {
            return new ServerBaseConfig(new XMLConfiguration(fileName));
        } catch (ConfigurationException e) {
            throw new IOException("can't read config " + fileName, e);
        }
    }

    @NotNull
    public HierarchicalConfiguration server() {
        return server;
    }
}
