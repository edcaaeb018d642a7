/*
 * Part of the gateway stand-in: the "data_tracking" item of a batch (the client's TraceLog report, UTF-8
 * text: an "H;<first event>;<age>[;<discarded>]" line, "T;<screen>;<events>" lines and, in a full report,
 * an "S;..." line of storage, memory and traffic counters). The stand-in records each report with the
 * account (state "data_tracking", a list of the reports) and logs its lines; it sends no reply item, which
 * the client takes as delivered. Not the real service.
 */
package gateway;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class TrackingProvider implements Gateway.Provider {
    /** Reports of clients not signed in. */
    final List<String> anonymous = new CopyOnWriteArrayList<>();

    TrackingProvider(Gateway gateway) {
    }

    public byte[] handle(Gateway.Call call) throws IOException {
        String report = new String(call.body, StandardCharsets.UTF_8);
        reports(call.account).add(report);
        for (String line : report.split("\n")) {
            Gateway.log("  data_tracking: " + line);
        }
        return null;
    }

    /** The reports recorded for an account. */
    @SuppressWarnings("unchecked")
    List<String> reports(Gateway.Account account) {
        if (account == null) {
            return anonymous;
        }
        return (List<String>) account.state.computeIfAbsent("data_tracking", k -> new CopyOnWriteArrayList<String>());
    }
}
