// Stand-in for the maker's accountServerMsgs library: why the account server drops a client.
package accountServerMsgs;

public enum DisconnectReason {
    InactivityTimeoutElapsed
}
