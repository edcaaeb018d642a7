/*
 * The gateway stand-in's "news2" provider (NewsManager): the sections of the news, sports, finance
 * ("business") and entertainment feeds, the headlines of a section and the text of a story, read from
 * data/news/ (sections.txt and one <feed>.txt of stories per feed). Part of the stand-in, not the real
 * service; the wire format is the client's own, documented at the top of NewsManager:
 *   request  <11520 a2305=seq a2309=version a2304=#(2304+mode)> {11521 feed, 11524 section, 11531 story}
 *   mode 0   11522 a2310=feed {11523 a2311=section id, text title}*              (the feeds asked, or all)
 *   mode 1   11525 a2311=section {11526 a2312=story id {11527 title, 11528 summary, 11529 source, 11530 date}}*
 *   mode 2   11526 a2312=story id {11527, 11528, 11529, 11530, 11532 paragraph*}
 * An unknown section or story answers with the page-0 error element 6 (type 1, permanent).
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.PayloadReader;
import unnamed.WbxmlWriter;

final class NewsProvider implements Gateway.Provider {
    /** The feeds, in the order of the client's widgets (news, sports, finance, entertainment). */
    static final String[] FEEDS = {"news", "sports", "business", "entertainment"};

    private final List<String[]> sections = new ArrayList<>();
    private final List<String[]> stories = new ArrayList<>();

    NewsProvider(Gateway gateway) throws IOException {
        for (String line : gateway.lines("news/sections.txt")) {
            String[] f = line.split("\\|", -1);
            if (f.length >= 3) {
                sections.add(f);
            }
        }
        stories.addAll(stories(gateway));
    }

    /**
     * The stories of all feeds: {feed, section, id, title, source, date, summary, text}, the text's
     * paragraphs separated by '\'.
     */
    static List<String[]> stories(Gateway gateway) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String feed : FEEDS) {
            for (String line : gateway.lines("news/" + feed + ".txt")) {
                String[] f = line.split("\\|", -1);
                if (f.length >= 7) {
                    String[] s = new String[8];
                    s[0] = feed;
                    System.arraycopy(f, 0, s, 1, 7);
                    out.add(s);
                }
            }
        }
        return out;
    }

    public byte[] handle(Gateway.Call call) throws IOException {
        PayloadReader r = call.reader();
        int mode = -1;
        List<String> feeds = new ArrayList<>();
        String section = null;
        String story = null;
        int event;
        while ((event = r.next()) != PayloadReader.END_DOCUMENT) {
            if (event != PayloadReader.START_TAG) {
                continue;
            }
            switch (r.getTagCode()) {
                case 11520:
                    mode = r.getIntAttribute(2304) - 2304;
                    break;
                case 11521:
                    feeds.add(r.readText());
                    break;
                case 11524:
                    section = r.readText();
                    break;
                case 11531:
                    story = r.readText();
                    break;
                default:
                    break;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter();
        w.start(out, "UTF-8");
        w.startTagCode(11520);
        if (mode == 0) {
            for (String feed : FEEDS) {
                if (!feeds.isEmpty() && !feeds.contains(feed)) {
                    continue;
                }
                w.startTagCode(11522);
                w.attrNamed(2310, feed);
                for (String[] s : sections) {
                    if (s[0].equals(feed)) {
                        w.startTagCode(11523);
                        w.attrNamed(2311, s[1]);
                        w.text(s[2]);
                        w.endTag();
                    }
                }
                w.endTag();
            }
        } else if (mode == 1) {
            String feed = feeds.isEmpty() ? null : feeds.get(0);
            boolean known = false;
            for (String[] s : sections) {
                known |= s[0].equals(feed) && s[1].equals(section);
            }
            if (!known) {
                error(w, "No such section: " + feed + "/" + section);
            } else {
                w.startTagCode(11525);
                w.attrNamed(2311, section);
                for (String[] s : stories) {
                    if (s[0].equals(feed) && s[1].equals(section)) {
                        story(w, s, false);
                    }
                }
                w.endTag();
            }
        } else if (mode == 2) {
            String[] found = null;
            for (String[] s : stories) {
                if (s[2].equals(story) && (feeds.isEmpty() || feeds.contains(s[0]))) {
                    found = s;
                }
            }
            if (found == null) {
                error(w, "No such story: " + story);
            } else {
                story(w, found, true);
            }
        } else {
            error(w, "Unknown news2 request " + mode);
        }
        w.endTag();
        w.flush();
        return out.toByteArray();
    }

    private static void story(WbxmlWriter w, String[] s, boolean text) throws IOException {
        w.startTagCode(11526);
        w.attrNamed(2312, s[2]);
        w.textElement(11527, s[3]);
        w.textElement(11528, s[6]);
        w.textElement(11529, s[4]);
        w.textElement(11530, s[5]);
        if (text) {
            for (String p : s[7].split("\\\\")) {
                w.textElement(11532, p);
            }
        }
        w.endTag();
    }

    /** The page-0 error element: type 1 (permanent), its text the message. */
    private static void error(WbxmlWriter w, String message) throws IOException {
        w.startTagCode(6);
        w.attrNamed(11, "1");
        w.text(message);
        w.endTag();
    }
}
