// Stand-in for the maker's api library: the kinds of sanction put on an account.
package api.sanctions;

public enum SanctionType {
    Ban
}
