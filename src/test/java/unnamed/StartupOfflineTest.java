package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Test;

/** Without the gateway the first run cannot fetch its configuration: the splash shows the connection error. */
public class StartupOfflineTest {

    @Test
    public void splashShowsTheConnectionError() throws Exception {
        int closedPort;
        // Port 0 picks a free port. The socket closes at the end of the try, so nothing listens on
        // it afterwards.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // Every HTTP request goes to that closed port and fails at connect.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        Phone.startMidlet();
        // state is private to SplashScreen, so it is read by reflection. 6 is the value this test
        // waits for.
        Field state = SplashScreen.class.getDeclaredField("state");
        state.setAccessible(true);
        assertTrue(Phone.waitFor(() -> state.getInt(SplashScreen.getInstance()) == 6, 60000));
    }
}
