/*
 * Entry point: hands a new AccountServerStarter and the command-line arguments to the shared
 * launcher.
 */
package accountserver;

import java.io.IOException;

import launch.main.LauncherMain;

import org.jetbrains.annotations.NotNull;

public class AccountServerMain {
    public static void main( @NotNull String[] args ) throws IOException {
        LauncherMain.launch( new AccountServerStarter(), args );
    }
}
