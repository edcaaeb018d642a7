/*
 * Part of the gateway stand-in: the "share" provider (SessionManager mode 8, on the direct path
 * /dgw?apptype=share). The request (tags page 50, attributes page 10) names what is shared (12808, a2566 =
 * #7 app, #9 news, #8 onesearch, #13 weather) with its targets (12809, a2567 the target, text a label) and
 * the invitees (12810, a2560 = #10 an msisdn, text the number). The stand-in cannot send a text message: it
 * records each share with the account (state "share", a list of {type, targets, numbers}), logs it, and
 * answers one 12810 entry per number it accepted (text the number, a2561 the share's id). A share with no
 * number, or one that is not a phone number, gets the error element 6 (a11 = 1, permanent). Not the real service.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.PayloadReader;
import unnamed.WbxmlWriter;

final class ShareProvider implements Gateway.Provider {
    private static final int SHARE = 12800, WHAT = 12808, TARGET = 12809, INVITEE = 12810;
    private static final int A_KIND = 2560, A_ID = 2561, A_TYPE = 2566, A_TARGET = 2567;

    /** Shares of clients not signed in. */
    final List<String[]> anonymous = new CopyOnWriteArrayList<>();
    private final AtomicInteger next = new AtomicInteger(1);

    ShareProvider(Gateway gateway) {
    }

    public byte[] handle(Gateway.Call call) throws IOException {
        PayloadReader r = call.reader();
        String type = null;
        StringBuilder targets = new StringBuilder();
        List<String> numbers = new ArrayList<>();
        int event;
        while ((event = r.next()) != PayloadReader.END_DOCUMENT) {
            if (event != PayloadReader.START_TAG) {
                continue;
            }
            switch (r.getTagCode()) {
                case WHAT:
                    switch (r.getIntAttribute(A_TYPE) & 0xff) {
                        case 7: type = "app"; break;
                        case 9: type = "news"; break;
                        case 8: type = "onesearch"; break;
                        case 13: type = "weather"; break;
                        default: type = "unknown"; break;
                    }
                    break;
                case TARGET: {
                    String target = r.getAttribute(A_TARGET);
                    String label = r.readText();
                    targets.append(targets.length() > 0 ? "; " : "").append(target)
                            .append(label != null ? " \"" + label + "\"" : "");
                    break;
                }
                case INVITEE: {
                    String number = r.readText();
                    numbers.add(number != null ? number.trim() : "");
                    break;
                }
                default:
                    break;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter();
        w.start(out, "UTF-8");
        w.startTagCode(SHARE);
        boolean valid = !numbers.isEmpty();
        for (String n : numbers) {
            valid &= n.matches("\\+?[0-9]{3,15}");
        }
        if (!valid) {
            w.startTagCode(6);
            w.attrNamed(11, "1");
            w.text("Please enter a valid phone number.");
            w.endTag();
            Gateway.log("  share: refused, numbers " + numbers);
        } else {
            String id = "s" + next.getAndIncrement();
            String[] share = {type, targets.toString(), String.join(",", numbers), id};
            shares(call.account).add(share);
            Gateway.log("  share " + id + ": " + (call.account != null ? call.account.name : "(not signed in)") + " sent "
                    + type + " [" + share[1] + "] to " + share[2]);
            for (String n : numbers) {
                w.startTagCode(INVITEE);
                w.attrNamed(A_ID, id);
                w.text(n);
                w.endTag();
            }
        }
        w.endTag();
        w.flush();
        return out.toByteArray();
    }

    /** The shares recorded for an account: {type, targets, numbers, id}. */
    @SuppressWarnings("unchecked")
    List<String[]> shares(Gateway.Account account) {
        if (account == null) {
            return anonymous;
        }
        return (List<String[]>) account.state.computeIfAbsent("share", k -> new CopyOnWriteArrayList<String[]>());
    }
}
