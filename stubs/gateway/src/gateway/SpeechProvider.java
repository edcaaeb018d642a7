/*
 * The gateway stand-in's "speechrecognition" provider (SessionManager mode 101, voice search). Part of the
 * stand-in, not the real service, and a plain, honest stand-in for speech recognition: it hears nothing.
 * The "recorded clip" (the OPAQUE 26888 of the request, which the device stand-in fills with the bytes of
 * the file named by -Dygo.audio.file) is taken to hold the spoken words as UTF-8 text, e.g. stubs/device/
 * voice.amr holds "coffee". Rules on the clip's text:
 *   - blank (an empty clip)            -> error AmplitudeTooLow (nothing was heard), no phrases;
 *   - starts with "..."                -> error SpokeTooSoon (speech began before the recording), no phrases;
 *   - all its letters upper case       -> error AmplitudeTooHigh together with the recognised phrases
 *                                         (shouted, but understood);
 *   - otherwise                        -> the recognised phrases.
 * The phrases are the clip's words in lower case. Each word comes with its N-best alternatives from
 * data/speech/alternatives.txt (word|alternative|...), and the N-best sentences are the spoken sentence
 * followed by the sentences with one word replaced by one of its alternatives (at most 5 in all).
 *
 * Request <26880 a0=#5>{26887 cookies, 26903 session, 26906 token, 26905 search type, 26888 OPAQUE clip}.
 * Mode 111 sends <26880 a0=#6>{26906 token, 26898 a5382=guid {26899 a5386="ACCEPTED_TEXT" a5387=text}}
 * (the text the user searched after a recognition): kept in the account's state, answered <26881/>.
 * Reply <26881>{26887 cookies, 26903 session, 26884 {26896 error}, 26889 a5382=guid, 26892 per word
 * {26893 best option, 26893 alternatives...}, 26894 (sentences start), 26893 per sentence {26892 word...},
 * 26891 (sentences end)}, as SessionManager.parseVoice reads it. The session id of a request is kept (a
 * new one for a request without one); the cookies name the session.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.PayloadReader;
import unnamed.WbxmlWriter;

final class SpeechProvider implements Gateway.Provider {
    private static final int MAX_SENTENCES = 5;

    private final Map<String, String[]> alternatives = new HashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    SpeechProvider(Gateway gateway) throws IOException {
        for (String line : gateway.lines("speech/alternatives.txt")) {
            String[] f = line.trim().toLowerCase(Locale.ROOT).split("\\s*\\|\\s*");
            if (f.length > 1) {
                alternatives.put(f[0], f);
            }
        }
    }

    public byte[] handle(Gateway.Call call) throws IOException {
        PayloadReader r = call.reader();
        int op = -1;
        String session = null;
        byte[] clip = null;
        List<String> accepted = new ArrayList<>();
        for (int e; (e = r.next()) != PayloadReader.END_DOCUMENT;) {
            if (e == PayloadReader.START_TAG && r.getTagCode() == 26880) {
                op = r.getIntAttribute(5376) & 0xff;
            } else if (e == PayloadReader.START_TAG && r.getTagCode() == 26899) {
                accepted.add(r.getAttribute(5387));
            } else if (e == PayloadReader.OPAQUE && clip == null) {
                clip = r.getBytes();
            } else if (e == PayloadReader.START_TAG && r.getTagCode() == 26903) {
                session = r.readText();
            } else if (e == PayloadReader.START_TAG && r.getTagCode() == 26888) {
                clip = new byte[0];
                if (!r.isEmptyElement() && r.next() == PayloadReader.OPAQUE) {
                    clip = r.getBytes();
                }
            }
        }
        if (op == 6) {
            return accept(call, accepted);
        }
        String spoken = clip == null ? "" : new String(clip, StandardCharsets.UTF_8).trim();
        if (session == null || session.isEmpty()) {
            session = "vs" + counter.incrementAndGet();
        }

        String error = null;
        boolean understood = true;
        if (spoken.isEmpty()) {
            error = "AmplitudeTooLow";
            understood = false;
        } else if (spoken.startsWith("...")) {
            error = "SpokeTooSoon";
            understood = false;
        } else if (!spoken.equals(spoken.toLowerCase(Locale.ROOT)) && spoken.equals(spoken.toUpperCase(Locale.ROOT))) {
            error = "AmplitudeTooHigh";
        }
        String[] words = spoken.toLowerCase(Locale.ROOT).split("\\s+");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter();
        w.start(out, "UTF-8");
        w.startTagCode(26881);
        w.textElement(26887, "VS=" + session + (call.account != null ? "&u=" + call.account.name : ""));
        w.textElement(26903, session);
        if (error != null) {
            w.startTagCode(26884);
            w.textElement(26896, error);
            w.endTag();
        }
        if (understood) {
            w.startTagCode(26889);
            w.attrNamed(5382, session + "-" + counter.incrementAndGet());
            w.endTag();
            for (String word : words) {
                w.startTagCode(26892);
                for (String option : options(word)) {
                    w.textElement(26893, option);
                }
                w.endTag();
            }
            w.emptyTag(26894);
            for (List<String> sentence : sentences(words)) {
                w.startTagCode(26893);
                for (String word : sentence) {
                    w.textElement(26892, word);
                }
                w.endTag();
            }
            w.emptyTag(26891);
        }
        w.endTag();
        w.flush();
        Gateway.log("  speechrecognition \"" + spoken + "\" -> " + (error != null ? error + " " : "")
                + (understood ? String.join(" ", words) : ""));
        return out.toByteArray();
    }

    /** Op 6 (mode 111): the texts the user accepted after a recognition; kept in the account's state. */
    @SuppressWarnings("unchecked")
    private byte[] accept(Gateway.Call call, List<String> accepted) throws IOException {
        if (call.account != null) {
            ((List<String>) call.account.state.computeIfAbsent("speech.accepted", k -> new ArrayList<String>()))
                    .addAll(accepted);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter();
        w.start(out, "UTF-8");
        w.emptyTag(26881);
        w.flush();
        Gateway.log("  speechrecognition accepted " + accepted);
        return out.toByteArray();
    }

    /** The word first, then its alternatives. */
    private String[] options(String word) {
        String[] alt = alternatives.get(word);
        return alt != null ? alt : new String[] {word};
    }

    /** The spoken sentence, then the sentences with one word replaced by one of its alternatives. */
    private List<List<String>> sentences(String[] words) {
        List<List<String>> out = new ArrayList<>();
        out.add(List.of(words));
        for (int i = 0; i < words.length; i++) {
            String[] alt = options(words[i]);
            for (int j = 1; j < alt.length && out.size() < MAX_SENTENCES; j++) {
                List<String> sentence = new ArrayList<>(List.of(words));
                sentence.set(i, alt[j]);
                out.add(sentence);
            }
        }
        return out;
    }
}
