package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.yahoo.go.app.YGo;

/** Start-up and first run: splash, configuration from the gateway, strings, then the first page. */
public class StartupTest {

    @Test
    public void firstRunConfiguresThePhoneAndOpensTheSignInPage() throws Exception {
        Phone.start();
        // The page checks below make sense only after isFicDone reports the first run finished.
        assertTrue("first run finished", Phone.waitFor(() -> YGo.isFicDone(), 30000));
        assertTrue(Phone.waitFor(() -> BaseScreen.current() instanceof SessionState, 10000));
        // 112 is the same page id SignInTest waits for on a fresh start.
        assertEquals(112, BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()));
        // the configuration of the stand-in's data is in force, and its extension strings are loaded
        assertTrue(ResourceConfig.isDataReady());
        assertTrue(AppConfig.EnableVoiceSearch);
        assertTrue(TokenTable.loaded);
    }
}
