package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import com.yahoo.go.app.YGo;

import gateway.AdsProvider;

/**
 * Ads on the stand-in's displayads: banners fetched with a request batch show on the widget pages, a click opens
 * the landing page and both are reported; the post-roll (every 3rd start, '#' dismisses, the bundled one when none
 * was fetched) plays on exit, a click on it is handed to the phone's browser once the program has ended, and the
 * next start reports its view and click. The exit runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdsTest {

    /**
     * Runs once for the whole class. The methods run in name order and share one signed-in
     * program, so z_, which ends the program, must stay last.
     */
    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "wonderland");
    }

    /** The banner of a page, or null. */
    private static CycleItem banner(UiComponent page) {
        // Only a ScrollContainer page is searched, and its first CycleItem child counts as the
        // banner; any other page yields null.
        if (page instanceof ScrollContainer) {
            for (int i = 0; i < ((ScrollContainer) page).size(); i++) {
                if (((ScrollContainer) page).getChild(i) instanceof CycleItem) {
                    return (CycleItem) ((ScrollContainer) page).getChild(i);
                }
            }
        }
        return null;
    }

    /** The views of a channel counted and not yet reported. */
    private static int views(String channel) {
        // ad.stats maps a channel to a byte array whose first byte is the unreported view count. A
        // missing table or channel reads as 0.
        java.util.Hashtable stats = (java.util.Hashtable) Storage.get("ad.stats");
        byte[] counts = stats == null ? null : (byte[]) stats.get(channel);
        return counts == null ? 0 : counts[0];
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Integer> reported(String channel) {
        Map<String, Map<String, Integer>> stats = (Map<String, Map<String, Integer>>) Phone.gateway.account("alice").state.get(AdsProvider.STATS);
        return stats == null ? null : stats.get(channel);
    }

    @Test
    public void a_aWidgetPageShowsItsBannerAndAClickOpensTheLandingPageAndIsReported() throws Exception {
        // the front page's request batch brings the banners of all channels along
        Phone.onUi(() -> BaseScreen.pushPage(BaseScreen.makeFrame("ygo-frontpage", 0, 0), -1));
        // The widget info is stored only when the banner batch has come back; opening the weather
        // page earlier would build it without a banner.
        assertTrue(Phone.waitFor(() -> Storage.get("ad.widgetInfo") != null, 15000));
        Phone.onUi(() -> BaseScreen.pushPage(BaseScreen.makeFrame("ygo-weather", 0, 0), -1));
        // The screen can be current before its banner is added, so the wait covers both.
        assertTrue(Phone.waitFor(() -> BaseScreen.current() instanceof WeatherScreen && banner(YGo.navigationStack.getCurrentChild()) != null, 10000));
        ScrollContainer page = (ScrollContainer) YGo.navigationStack.getCurrentChild();
        CycleItem banner = banner(page);
        // The ad record the banner carries; index 1 holds its channel.
        Object[] ad = (Object[]) banner.userObject;
        assertEquals("ygo-weather", ad[1]);
        assertEquals("http://ads.yimg.com/banner/weather.png", banner.item.sourceUrl);
        // drawn, the banner asks IconLoader for its image, which the stand-in's util provider delivers
        banner.paint(javax.microedition.lcdui.Image.createImage(176, 40).getGraphics());
        assertTrue(Phone.waitFor(() -> banner.item.isReady() && banner.item.getImage() != null, 5000));
        assertEquals(30, banner.item.getHeight());
        // the user moves onto the banner and clicks it: the landing page (ygo-yahoo 250) opens with the ad
        for (int i = 0; i < 10 && page.focusIndex != 0; i++) {
            BrowserTest.key(page.focusIndex > 0 ? -1 : -2);
            Thread.sleep(100);
        }
        assertEquals(0, page.focusIndex);
        BrowserTest.key(-5);
        assertTrue(Phone.waitFor(() -> BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 250, 5000));
        assertEquals("ygo-yahoo", BaseScreen.frameKey(BaseScreen.getCurrentFrame()));
        // Identity, not equality: the landing page gets the banner's own ad array as its argument.
        assertTrue(BaseScreen.currentArg() == ad);
        assertEquals("http://ads.go.yahoo.com/landing/503", AdService.getClickUrl(ad));
        // it shows the ad's landing page from the stand-in in the inline browser
        BaseScreen landing = BaseScreen.current();
        assertTrue(Phone.waitFor(() -> landing.pageState != null && "Yahoo! Go offers".equals(landing.pageState.getTitle()), 10000));
        // the view and the click reach the stand-in with a later batch
        assertTrue(Phone.waitFor(() -> {
            // Reports travel only with a batch, so each poll sends one; without it the wait could
            // never succeed.
            AdService.getInstance().preloadAds();
            Map<String, Integer> counts = reported("ygo-weather");
            return counts != null && counts.get("views") != null && counts.get("clicks") != null;
        }, 10000));
        assertEquals(Integer.valueOf(1), reported("ygo-weather").get("clicks"));

        // off the e-mail field, the right soft key is Back: the weather page again
        landingKeyUntil("Close");
        BrowserTest.key(MenuScreen.softKeyRightCode);
        assertTrue(Phone.waitFor(() -> BaseScreen.current() instanceof WeatherScreen, 5000));
        // the landing page once more: its Close link leaves it too
        assertEquals(0, page.focusIndex);
        BrowserTest.key(-5);
        // The title alone would match at once, since landing is the same screen object; the frame
        // id shows the page is current again.
        assertTrue(Phone.waitFor(() -> landing.pageState != null && "Yahoo! Go offers".equals(landing.pageState.getTitle())
                && BaseScreen.frameIdOf(BaseScreen.getCurrentFrame()) == 250, 10000));
        landingKeyUntil("Close");
        BrowserTest.key(-5);
        assertTrue(Phone.waitFor(() -> BaseScreen.current() instanceof WeatherScreen, 5000));
    }

    /** Moves the focus of the landing page down to the item whose text holds the given one. */
    private static void landingKeyUntil(String text) throws Exception {
        // The focus is checked before each press, so an item already focused costs no key. After 6
        // down presses it gives up.
        for (int i = 0; i < 6; i++) {
            UiComponent item = ((ScrollContainer) YGo.navigationStack.getCurrentChild()).getFocusedChild();
            if (item != null && item.getText() != null && item.getText().indexOf(text) >= 0) {
                return;
            }
            BrowserTest.key(-2);
        }
        throw new AssertionError("no " + text);
    }

    @Test
    public void b_postRollRules() throws Exception {
        assertTrue("the post-roll binary is fetched", Phone.waitFor(() -> {
            AdService.getInstance().preloadAds();
            return Storage.get("ad.postRollBinary") != null;
        }, 10000));
        // Saved and restored in finally, so that z_ and the next start still see the fetched
        // post-roll and the real start count.
        Object info = Storage.get("ad.postRollInfo");
        Object count = Storage.get("ad.startCount");
        try {
            // not this start: the fetched one plays every 3rd start only
            Storage.put("ad.startCount", new Integer(4), 0);
            AdController controller = new AdController();
            controller.startAd(2, 176, 208);
            assertFalse(controller.isActive());
            // '#' dismisses it, and nothing is counted
            Storage.put("ad.startCount", new Integer(6), 0);
            controller = new AdController();
            controller.startAd(2, 176, 208);
            assertTrue(controller.isActive());
            // 35 is the character code of '#'.
            controller.handleKey(35, 0);
            assertFalse(controller.isActive());
            // A dismissed post-roll leaves no click url to hand on and adds no view.
            assertNull(controller.finishAd());
            assertEquals(0, views(""));
            // none fetched: the bundled one plays, ends by itself and is counted (for no channel)
            Storage.remove("ad.postRollInfo");
            controller = new AdController();
            controller.startAd(2, 176, 208);
            assertTrue(controller.isActive());
            // Bounded at 100 frames, so a post-roll that never ends fails the next assertion.
            for (int i = 0; i < 100 && controller.isActive(); i++) {
                controller.nextFrame();
            }
            assertFalse(controller.isActive());
            assertNull(controller.finishAd());
            assertEquals(1, views(""));
        } finally {
            Storage.put("ad.postRollInfo", info, 0);
            Storage.put("ad.startCount", count, 0);
        }
    }

    @Test
    public void z_exitPlaysThePostRollAndItsClickOpensAfterTheEnd() throws Exception {
        // Assumes ad.startCount is stored. The count is raised to the next multiple of 3 (e.g. 7 →
        // 8 → 9) so the fetched post-roll plays on exit.
        while (((Integer) Storage.get("ad.startCount")).intValue() % 3 != 0) {
            AdController.incrementStartCount();
        }
        YGo.leaveAppAsync();
        // The state field is private, hence reflection.
        Field state = SplashScreen.class.getDeclaredField("state");
        state.setAccessible(true);
        assertTrue("the post-roll plays", Phone.waitFor(() -> SplashScreen.getInstance() != null && state.getInt(SplashScreen.getInstance()) == 1072
                && SplashScreen.getInstance().adController != null && SplashScreen.getInstance().adController.isActive(), 5000));
        // Taken before the key, so the end of the program shows as the current MIDlet changing.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        SplashScreen splash = SplashScreen.getInstance();
        // Fire on the playing post-roll is its click.
        splash.keyPressed(-5);
        assertTrue("ended", Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000));
        assertTrue("the click url is handed on after the end", Phone.waitFor(() -> Phone.platformRequests.contains("http://ads.go.yahoo.com/landing/501"), 5000));
        // the next start reports the post-roll's view and click (counted for its channel)
        YGo old = YGo.instance;
        YGo.instance = null;
        SplashScreen.instance = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        assertTrue("restarted", Phone.waitFor(() -> YGo.instance != null && YGo.instance != old && YGo.isSignedIn()
                && YGo.display.getCurrent() == GameCanvas.getInstance(), 30000));
        assertTrue(Phone.waitFor(() -> {
            AdService.getInstance().preloadAds();
            Map<String, Integer> counts = reported("ygo-frontpage");
            // A post-roll click is reported under urlClicks, not clicks.
            return counts != null && counts.get("views") != null && counts.get("urlClicks") != null;
        }, 10000));
        assertEquals(Integer.valueOf(1), reported("ygo-frontpage").get("urlClicks"));
    }
}
