/*
 * Part of the gateway stand-in: the `displayads` provider (the client's AdService). A fetch (header 17920 with
 * a3584=#3590) asks for the banners of the widget channels (position "WP") and for the rich-media post-roll
 * ("WPPST"); the banners come from data/ads/banners.txt (one line per ad: channel, ad id, campaign id, banner
 * height, image url, landing page url, text), sized to the screen the request names; the post-roll from
 * data/ads/postroll.txt, its .pma binary built here (a blank scene in the colour of the data, with one clickable
 * sprite that opens the click url, ending by itself after the seconds of the data) and served by the `util`
 * provider when the client asks for its url. A report (a3584=#3584) carries view and click counts per channel
 * (17923 a3584=#3591) or a form submission (#3598); both are kept per account and logged. Also registers the
 * `util` provider and the /dgw/browser route. Not the real service: it plays what the client's code shows.
 */
package gateway;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import unnamed.PayloadReader;
import unnamed.WbxmlWriter;

public final class AdsProvider implements Gateway.Provider {
    /** The stats reported by the client, channel -> counter name -> count ("views", "clicks", "3594" ...). */
    public static final String STATS = "displayads.stats";
    /** The form submissions reported by the client: "campaign/ad=value" strings. */
    public static final String SUBMISSIONS = "displayads.submissions";
    private static final String[] COUNTERS = {"views", "clicks", "urlClicks", "callClicks", "3596", "3597"};

    private final Gateway gateway;
    private final List<String[]> banners = new ArrayList<>();
    private final Map<String, String> postRoll = new LinkedHashMap<>();
    /** Stats of reports that came without a signed-in account. */
    public final Map<String, Object> anonymous = new java.util.concurrent.ConcurrentHashMap<>();
    private int screenWidth = 176;
    private int screenHeight = 208;

    AdsProvider(Gateway gateway) throws IOException {
        this.gateway = gateway;
        for (String line : gateway.lines("ads/banners.txt")) {
            String[] f = line.trim().split("\\s+", 7);
            if (f.length >= 6) {
                banners.add(f);
            }
        }
        for (String line : gateway.lines("ads/postroll.txt")) {
            String[] f = line.trim().split("\\s+", 2);
            if (f.length == 2) {
                postRoll.put(f[0], f[1]);
            }
        }
    }

    /** Registers `displayads`, `util` and the inline browser's /dgw/browser route. */
    public static void register(Gateway gateway) throws IOException {
        AdsProvider ads = new AdsProvider(gateway);
        gateway.addProvider("displayads", ads);
        gateway.addProvider("util", new UtilProvider(ads));
        gateway.addRoute("/dgw/browser", new BrowserRoute(gateway));
    }

    public byte[] handle(Gateway.Call call) throws IOException {
        PayloadReader r = call.reader();
        if (r.next() != PayloadReader.START_TAG || r.getTagCode() != 17920) {
            return null;
        }
        int type = r.getIntAttribute(3584);
        String state = r.getAttribute(3585);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter();
        w.start(out, "UTF-8");
        w.startTagCode(17920);
        if (state != null) {
            w.attrNamed(3585, state);
        }
        if (type == 3590) {
            fetch(r, w);
        } else {
            report(r, call.account);
        }
        w.endTag();
        w.flush();
        return out.toByteArray();
    }

    /** Answers the banner channels and the post-roll positions the request lists. */
    private void fetch(PayloadReader r, WbxmlWriter w) throws IOException {
        List<String[]> slots = new ArrayList<>();
        String[] slot = null;
        int tag = -1;
        int width = screenWidth;
        int event;
        while ((event = r.next()) != PayloadReader.END_DOCUMENT) {
            if (event == PayloadReader.START_TAG) {
                tag = r.getTagCode();
                if (tag == 17934) {
                    slots.add(slot = new String[3]);
                }
            } else if (event == PayloadReader.TEXT) {
                if (tag == 17928) {
                    width = screenWidth = Integer.parseInt(r.text.trim());
                } else if (tag == 17929) {
                    screenHeight = Integer.parseInt(r.text.trim());
                } else if (slot != null && tag == 17931) {
                    slot[0] = r.text;
                } else if (slot != null && tag == 17933) {
                    slot[2] = r.text;
                } else if (slot != null && tag == 17948) {
                    slot[1] = r.text;
                }
            } else if (event == PayloadReader.END_TAG) {
                tag = -1;
            }
        }
        Map<String, String[]> landing = new LinkedHashMap<>();
        for (String[] s : slots) {
            if ("WPPST".equalsIgnoreCase(s[2]) || "WPPRE".equalsIgnoreCase(s[2])) {
                rollInfo(w, s);
                continue;
            }
            List<String[]> ads = new ArrayList<>();
            for (String[] b : banners) {
                if (b[0].equals(s[1])) {
                    ads.add(b);
                }
            }
            if (ads.isEmpty()) {
                continue;
            }
            Gateway.log("  displayads: " + ads.size() + " banner(s) for " + s[1] + " at " + width + " px");
            w.startTagCode(17945);
            w.attrNamed(3599, s[1]);
            w.attrNamed(3591, String.valueOf(ads.size()));
            w.attrNamed(3593, "60");
            w.attrNamed(3594, "3600");
            for (String[] b : ads) {
                w.startTagCode(17934);
                w.textElement(17935, b[0]);
                if (b.length > 6) {
                    w.textElement(17937, b[6]);
                }
                w.startTagCode(17939);
                w.attrNamed(3602, "banner");
                w.attrNamed(3601, "image/png");
                w.attrNamed(3595, b[5]);
                w.attrNamed(3598, String.valueOf(width));
                w.attrNamed(3597, b[3]);
                w.text(b[4]);
                w.endTag();
                w.textElement(17940, b[1]);
                w.textElement(17949, b[2]);
                w.endTag();
                landing.put(b[2], b);
            }
            w.endTag();
        }
        for (String[] b : landing.values()) {
            w.startTagCode(17950);
            w.attrNamed(3585, b[2]);
            w.startTagCode(17937);
            w.attrNamed(3595, b[5]);
            w.text(b.length > 6 ? b[6] : b[5]);
            w.endTag();
            w.endTag();
        }
    }

    /** The post-roll of the data: where its binary is, of which channel, for how long. */
    private void rollInfo(WbxmlWriter w, String[] slot) throws IOException {
        String binary = postRoll.get("binary");
        if (binary == null || !"WPPST".equalsIgnoreCase(slot[2])) {
            return;
        }
        Gateway.log("  displayads: post-roll " + binary);
        w.startTagCode(17945);
        w.attrNamed(3599, slot[1]);
        w.attrNamed(3594, postRoll.getOrDefault("lifetime", "3600"));
        w.startTagCode(17934);
        w.textElement(17933, slot[2]);
        w.textElement(17935, postRoll.getOrDefault("channel", slot[1]));
        w.startTagCode(17939);
        w.attrNamed(3601, "application/x-actionality");
        w.text(binary);
        w.endTag();
        w.endTag();
        w.endTag();
    }

    /** Keeps and logs the counts or the submission of a report. */
    @SuppressWarnings("unchecked")
    private void report(PayloadReader r, Gateway.Account account) throws IOException {
        Map<String, Object> store = account != null ? account.state : anonymous;
        Map<String, Map<String, Integer>> stats = (Map<String, Map<String, Integer>>) store.computeIfAbsent(STATS,
                k -> new java.util.concurrent.ConcurrentHashMap<String, Map<String, Integer>>());
        String channel = null;
        String[] submission = new String[3];
        int tag = -1;
        int event;
        while ((event = r.next()) != PayloadReader.END_DOCUMENT) {
            if (event == PayloadReader.START_TAG) {
                tag = r.getTagCode();
                if (channel != null && (tag == 17941 || tag == 17942)) {
                    int type = tag == 17941 ? 3592 : r.getIntAttribute(3584);
                    int count = r.getIntAttribute(3591);
                    String name = type >= 3592 && type <= 3597 ? COUNTERS[type - 3592] : String.valueOf(type);
                    if (count > 0) {
                        stats.computeIfAbsent(channel, k -> new LinkedHashMap<>()).merge(name, count, Integer::sum);
                        Gateway.log("  displayads: " + channel + " " + name + " +" + count
                                + (account != null ? " (" + account.name + ")" : ""));
                    }
                }
            } else if (event == PayloadReader.TEXT) {
                if (tag == 17935) {
                    channel = r.text;
                } else if (tag == 17937) {
                    submission[0] = r.text;
                } else if (tag == 17949) {
                    submission[1] = r.text;
                } else if (tag == 17940) {
                    submission[2] = r.text;
                }
            } else if (event == PayloadReader.END_TAG) {
                tag = -1;
            }
        }
        if (submission[0] != null) {
            String s = submission[1] + "/" + submission[2] + "=" + submission[0];
            ((List<String>) store.computeIfAbsent(SUBMISSIONS, k -> new java.util.concurrent.CopyOnWriteArrayList<String>())).add(s);
            Gateway.log("  displayads: submission " + s);
        }
    }

    /** The .pma binary of a url this provider named, or null. */
    byte[] binary(String url) throws IOException {
        if (url == null || !url.equals(postRoll.get("binary"))) {
            return null;
        }
        int color = Integer.decode(postRoll.getOrDefault("color", "0x000000"));
        int seconds = Integer.parseInt(postRoll.getOrDefault("seconds", "3"));
        return pma(screenWidth, screenHeight, color, seconds, postRoll.get("click"));
    }

    /**
     * A rich-media ad as AdPlayer.createFromBytes reads it: a container (int, long id, short count, count x
     * (int size, int 0), chunks each a type byte 0 and the bytes) whose chunk 1 is a container of the ad's own
     * chunks: 1 = the scene definition, 2 = the sprite image. One scene in the colour, ended after the seconds
     * (condition kind 7 = frames / 10 >= seconds, action 5); with a click url, a clickable image sprite in the
     * middle whose action (type 1) hands the url on.
     */
    public static byte[] pma(int width, int height, int color, int seconds, String clickUrl) throws IOException {
        ByteArrayOutputStream scene = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(scene);
        boolean sprite = clickUrl != null;
        int sw = width / 2;
        int sh = height / 4;
        d.writeByte(1);
        d.writeShort(width);
        d.writeShort(height);
        d.writeByte(0);
        d.writeByte(0);
        ints(d, 4, color);
        ints(d, 4, 0xffffff - color);
        matrix(d, 1, sprite ? new int[] {0} : new int[0]);
        matrix(d, 1, sprite ? new int[] {0} : new int[0]);
        matrix(d, 1, 0);
        ints(d, 1, 7);
        ints(d, 1, 5);
        ints(d, 2, seconds);
        ints(d, 1, 0);
        if (sprite) {
            ints(d, 1, 0);
            ints(d, 2, (width - sw) / 2);
            ints(d, 2, (height - sh) / 2);
            ints(d, 2, sw);
            ints(d, 2, sh);
            matrix(d, 2, new int[0]);
            ints(d, 1, 1);
            ints(d, 1, 0);
            ints(d, 1, 2);
            strings(d, "");
            ints(d, 1, 0);
            ints(d, 1, 0);
            ints(d, 4, 0);
            ints(d, 4, -1);
            strings(d, "");
            ints(d, 4, -1);
        } else {
            for (int i = 0; i < 16; i++) {
                d.writeShort(0);
            }
        }
        for (int i = 0; i < 11; i++) {
            ints(d, 2);
        }
        ints(d, 1, 5, 1);
        ints(d, 1, 0, 1);
        ints(d, 1, -1, -1);
        ints(d, 1, 0, 0);
        ints(d, 1, -1, -1);
        ints(d, 1, -1, -1);
        strings(d, "", sprite ? clickUrl : "");
        ints(d, 4, 0, 0);
        ints(d, 1, 0, 0);
        ints(d, 1, 0, 0);
        for (int i = 0; i < 5; i++) {
            d.writeShort(0);
        }
        ints(d, 1);
        ints(d, 1);
        d.flush();
        byte[][] inner = sprite ? new byte[][] {new byte[0], scene.toByteArray(), png(sw, sh, 0xffffff - color, color)}
                : new byte[][] {new byte[0], scene.toByteArray()};
        return container(new byte[][] {new byte[0], container(inner)});
    }

    /** An int array as AdPlayer.readIntArray reads it: a count, then the values from the last to the first. */
    private static void ints(DataOutputStream d, int size, int... values) throws IOException {
        d.writeShort(values.length);
        for (int i = values.length - 1; i >= 0; i--) {
            if (size == 1) {
                d.writeByte(values[i]);
            } else if (size == 2) {
                d.writeShort(values[i]);
            } else {
                d.writeInt(values[i]);
            }
        }
    }

    private static void matrix(DataOutputStream d, int size, int... row) throws IOException {
        d.writeShort(1);
        ints(d, size, row);
    }

    private static void strings(DataOutputStream d, String... values) throws IOException {
        d.writeShort(values.length);
        for (int i = values.length - 1; i >= 0; i--) {
            d.writeUTF(values[i]);
        }
    }

    private static byte[] container(byte[][] chunks) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(0);
        d.writeLong(chunks.length);
        d.writeShort(chunks.length);
        for (byte[] c : chunks) {
            d.writeInt(c.length + 1);
            d.writeInt(0);
        }
        for (byte[] c : chunks) {
            d.writeByte(0);
            d.write(c);
        }
        d.flush();
        return out.toByteArray();
    }

    /** A blank PNG of the size: a flat colour with a one pixel frame. */
    static byte[] png(int width, int height, int color, int frame) throws IOException {
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                boolean edge = x == 0 || y == 0 || x == image.getWidth() - 1 || y == image.getHeight() - 1;
                image.setRGB(x, y, edge ? frame : color);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
