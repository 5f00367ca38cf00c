// Stand-in for the maker's api library: the outcome codes of API calls.
package api;

public enum APIResult {
    SUCCESS, FAILED, NOTFOUND, DBERROR, CRYPTERROR, INVALID_ARGUMENT, ALREADYEXISTS
}
