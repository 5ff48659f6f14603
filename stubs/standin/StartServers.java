// Part of the server stand-in (Servers): surefire's listener that starts the servers before the
// first test or the start command runs, and keeps them for the whole run.
package standin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StartServers extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        Servers.start();
    }
}
