/*
 * Keeps three timeout settings in final fields behind getters, set once by the constructor.
 */
package accountserver.cfg;

public class TimeoutsCfg {

    private final int sessionTimeout;

    private final int reloginTimeout;

    /**
     * A long, unlike the two int timeouts, so code reading it needs a long.
     */
    private final long shardsRecountTimeout;

    public TimeoutsCfg(int sessionTimeout, int reloginTimeout, long shardsRecountTimeout) {
        this.sessionTimeout = sessionTimeout;
        this.reloginTimeout = reloginTimeout;
        this.shardsRecountTimeout = shardsRecountTimeout;
    }

    public int getReloginTimeout() {
        return reloginTimeout;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public long getShardsRecountTimeout() {
        return shardsRecountTimeout;
    }

}
