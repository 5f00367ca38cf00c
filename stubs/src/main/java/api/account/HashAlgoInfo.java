// Stand-in for the maker's api library: a password hash algorithm known to the database.
package api.account;

import org.jetbrains.annotations.NotNull;

public class HashAlgoInfo {
    private final long id;
    @NotNull private final String name;
    private final boolean saltThenPassword;
    @NotNull private final String charsetName;

    public HashAlgoInfo(long id, @NotNull String name, boolean saltThenPassword, @NotNull String charsetName) {
        this.id = id;
        this.name = name;
        this.saltThenPassword = saltThenPassword;
        this.charsetName = charsetName;
    }

    public long getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public boolean isSaltThenPassword() {
        return saltThenPassword;
    }

    @NotNull
    public String getCharsetName() {
        return charsetName;
    }
}
