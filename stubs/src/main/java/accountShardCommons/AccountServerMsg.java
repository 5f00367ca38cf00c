// Stand-in for the maker's accountShardCommons library: marks the messages the account server reads from a front-end.
package accountShardCommons;

public interface AccountServerMsg {
}
