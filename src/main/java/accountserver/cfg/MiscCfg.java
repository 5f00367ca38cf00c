/*
 * Carries five miscellaneous settings as final fields with getters; no value is checked or
 * changed.
 */
package accountserver.cfg;

public class MiscCfg {

    private final int queueLength;

    private final int maxActiveOnAccountServer;

    private final int versionToCheckOnLogin;

    /**
     * The only non-integer setting here.
     */
    private final double shardQueueFactor;

    private final int maxHidden;

    /**
     * The parameter order is maxActiveOnAccountServer then queueLength, the reverse of the field
     * order. Swapping these two ints at a call site still compiles but mixes the settings.
     */
    public MiscCfg(int maxActiveOnAccountServer, int queueLength, int versionToCheckOnLogin,
                   double shardQueueFactor, int maxHidden) {
        this.queueLength = queueLength;
        this.maxActiveOnAccountServer = maxActiveOnAccountServer;
        this.versionToCheckOnLogin = versionToCheckOnLogin;
        this.shardQueueFactor = shardQueueFactor;
        this.maxHidden = maxHidden;
    }

    public int getMaxActiveOnAccountServer() {
        return maxActiveOnAccountServer;
    }

    public int getMaxHidden() {
        return maxHidden;
    }

    public int getQueueLength() {
        return queueLength;
    }

    public double getShardQueueFactor() {
        return shardQueueFactor;
    }

    public int getVersionToCheckOnLogin() {
        return versionToCheckOnLogin;
    }

}
