// Stand-in for the maker's api library: the status of an account.
package api.account;

public enum AccountStatus {
    Active, Inactive
}
