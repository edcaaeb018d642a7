/*
 * Drives the news, sports, finance and entertainment widgets of the running phone program, signing
 * in and using the UI helpers of SearchTest. One test walks each widget from sections to headlines
 * to a story and back with the right soft key. Others check the banner data a page shows and a
 * search made from a sports page. The last two ask for a story the server does not have, and clear
 * the stored sections and widget state to run the refresh chain that fills them again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.yahoo.go.app.YGo;

/**
 * News, sports, finance and entertainment in the running program, signed in as alice, against the
 * stand-in's news2 provider: each widget's sections, a section's headlines, a story, and Back; the banner, Search
 * from a news page; the widget refresh chain.
 */
public class NewsTest {

    @BeforeClass
    public static void signIn() throws Exception {
        SearchTest.signIn();
    }

    @Test
    public void eachNewsWidgetShowsItsSectionsHeadlinesAndAStory() throws Exception {
        // Each row holds a widget key, a section, a headline in it, and a sentence from that
        // story.
        String[][] widgets = {
            {"ygo-news", "Top Stories", "Transit Agency Adds Late-Night Trains", "The change starts next month after a six-month trial."},
            {"ygo-sports", "Soccer", "Earthquakes Name New Coach", "He signed a three-year contract."},
            {"ygo-finance", "Companies", "Retailer Opens Sunnyvale Store", "It employs 250 people."},
            {"ygo-entertainment", "Music", "Band Announces Reunion Tour", "Tickets go on sale Friday."},
        };
        for (String[] w : widgets) {
            SearchTest.ui(() -> {
                // Frames are popped first, so each widget starts from its own sections page.
                BaseScreen.popAllFrames(0);
                BaseScreen.pushPage(BaseScreen.makeFrame(w[0], 0, 0), -1);
            });
            assertTrue(w[0] + " sections", Phone.waitFor(() -> w[0].equals(BaseScreen.currentKey())
                    && Phone.find(w[1]) != null, 10000));
            SearchTest.pick(w[1]);
            assertTrue(w[0] + " headlines", Phone.waitFor(() -> Phone.find(w[2]) != null, 10000));
            SearchTest.pick(w[2]);
            // Frame 2 is the story, 1 the headlines, 0 the sections.
            assertTrue(w[0] + " story", Phone.waitFor(() -> BaseScreen.current().frameId == 2
                    && Phone.find(w[3]) != null, 10000));
            // The story page is titled with its headline.
            assertEquals(w[2], BaseScreen.current().getTitle());
            // Back (the right soft key) returns to the headlines, then to the sections
            SearchTest.ui(() -> Phone.key(MenuScreen.rightKeyCode));
            assertTrue(Phone.waitFor(() -> BaseScreen.current().frameId == 1 && Phone.find(w[2]) != null, 10000));
            SearchTest.ui(() -> Phone.key(MenuScreen.rightKeyCode));
            assertTrue(Phone.waitFor(() -> BaseScreen.current().frameId == 0 && Phone.find(w[1]) != null, 10000));
        }
    }

    @Test
    public void aNewsPageShowsItsBannerAndSearchFromASportsPageSearches() throws Exception {
        // the front page's request batch brings the banners of all channels along
        SearchTest.ui(() -> BaseScreen.pushPage(BaseScreen.makeFrame("ygo-frontpage", 0, 0), -1));
        // The banner data arrives with the front page's batch; up to 15 s is allowed.
        assertTrue(Phone.waitFor(() -> Storage.get("ad.widgetInfo") != null, 15000));
        // The headlines frame opens with the section id "top" as its argument.
        SearchTest.ui(() -> BaseScreen.pushPageWith(BaseScreen.makeFrame("ygo-news", 1, 0), -1, "top"));
        assertTrue(Phone.waitFor(() -> Phone.find("City Council Approves New Library Wing") != null, 10000));
        // Element 1 of the first CycleItem's data names the widget whose banner is shown.
        assertEquals("ygo-news", ((Object[]) Phone.items(CycleItem.class).get(0).userObject)[1]);

        SearchTest.ui(() -> BaseScreen.pushPage(BaseScreen.makeFrame("ygo-sports", 0, 0), -1));
        assertTrue(Phone.waitFor(() -> Phone.find("Soccer") != null, 10000));
        assertEquals("ygo-sports", ((Object[]) Phone.items(CycleItem.class).get(0).userObject)[1]);
        SearchTest.search("soccer");
        assertTrue(Phone.waitFor(() -> Phone.find("Soccer Rules Explained") != null, 10000));
        // After a search from sports, the page type is news/sports.
        assertEquals("news/sports", PageTagParser.getInstance(true).getType());
    }

    @Test
    public void unknownStoryIsAPermanentErrorShownAsAWarning() throws Exception {
        // -1 marks that no status has arrived yet.
        int[] status = {-1};
        Object[] missing = {"x999", "Missing", null, null, null, "news", "top", null};
        LoadListener listener = (n, s, m) -> status[0] = s; // the node holds its listener weakly: keep it here
        NewsManager.getManager(true).getStory(TreeNode.createNodeWithCallback(0, listener), missing);
        assertTrue(Phone.waitFor(() -> status[0] != -1, 10000));
        // Referring to listener here keeps it reachable until the status has arrived.
        assertTrue(listener != null);
        assertEquals("the stand-in's error element (type 1) is a permanent error", 11, status[0]);

        SearchTest.ui(() -> BaseScreen.pushPageWith(BaseScreen.makeFrame("ygo-news", 2, 0), -1, missing));
        // The story page shows the warning text instead of the story.
        assertTrue(Phone.waitFor(() -> Phone.find(TokenTable.tokenTable[80]) != null, 10000));
    }

    @Test
    public void refreshChainPutsTheSectionsOnTheWidgets() throws Exception {
        // nothing kept from before: the sections, the widget's items, the chain's last position
        Storage.remove("news2.sections");
        Storage.remove("wm_eps_ygo-news");
        Storage.remove("wm.ini.data");
        // Turning the network on starts the widget refresh chain.
        SearchTest.ui(() -> YGo.setNetworkEnabled(true, false));
        assertTrue(Phone.waitFor(() -> {
            Object[] items = WidgetManager.loadWidgetState("ygo-news");
            return items != null && items.length == 4;
        }, 10000));
        Object[] items = WidgetManager.loadWidgetState("ygo-news");
        // Item 1 is a section: its element 0 is the title and element 3 its id.
        assertEquals("Top Stories", ((Object[]) items[1])[0]);
        assertEquals("top", ((Object[]) items[1])[3]);
        assertNotNull(NewsManager.getSections().get("entertainment"));
        assertEquals(3, ((java.util.Vector) NewsManager.getSections().get("entertainment")).size());
    }
}
