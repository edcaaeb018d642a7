/*
 * The gateway stand-in's /dgw/fr/* paths (SessionManager modes 7, 9, 10, 11): session info, device
 * association, phone number verification and its check. Replies are text lines: a status line, then
 * name=value lines. Answers come from the signed-in account (the X-Cookie) and from what the stand-in has
 * seen of the device (imei) since it started: a phone is verified once verifymsisdn was called for it, a
 * device belongs to the account that last used it signed in (a cookie it does not know gets 401 in
 * Gateway.dispatch). Promo widgets per account come from data/fr/promo.txt.
 * Part of the stand-in, not the real service.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

final class FrRoute implements Gateway.Route {
    /** Recent activity: a session info asked for within this time of the previous one. */
    private static final long RECENT = 30L * 24 * 3600 * 1000;
    /** The verified phone number of each device. */
    private final Map<String, String> verified = new ConcurrentHashMap<>();
    /** The account each device was last used with. */
    private final Map<String, Gateway.Account> devices = new ConcurrentHashMap<>();
    private final Map<String, String> promos = new ConcurrentHashMap<>();
    private final Random random = new Random();

    FrRoute(Gateway gateway) throws IOException {
        for (String line : gateway.lines("fr/promo.txt")) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 2) {
                promos.put(f[0], f[1]);
            }
        }
    }

    public void handle(Gateway gateway, HttpExchange exchange, Gateway.Account account, Map<String, String> q)
            throws IOException {
        String op = exchange.getRequestURI().getPath().substring("/dgw/fr/".length());
        String imei = q.get("imei");
        if (imei == null || imei.isEmpty()) {
            Gateway.text(exchange, "400\n");
            return;
        }
        if (account != null) {
            devices.put(imei, account);
        }
        StringBuilder sb = new StringBuilder();
        if (op.equals("getsessioninfo")) {
            sb.append("200\n");
            if (account != null) {
                sb.append("yid=").append(account.name).append('\n');
            }
            sb.append("msisdn_assoc_hidden=").append(verified.containsKey(imei) ? 1 : 0).append('\n');
            if (account != null) {
                long now = System.currentTimeMillis();
                Object last = account.state.put("fr.lastSession", now);
                sb.append("recent_activity=").append(last != null && now - (Long) last < RECENT ? 1 : 0).append('\n');
            }
            sb.append("verified_msisdn=").append(verified.containsKey(imei) ? 1 : 0).append('\n');
            if (account != null && promos.containsKey(account.name)) {
                sb.append("promo_widgets=").append(promos.get(account.name)).append('\n');
            }
        } else if (op.equals("assocygo")) {
            Gateway.Account owner = devices.get(imei);
            if (owner == null) {
                sb.append("404\n");
            } else {
                // a session for the device's account, as pwtoken_get and pwtoken_login make one
                String token = "AT" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                gateway.tokens.put(token, owner);
                sb.append("200\n");
                for (String line : gateway.login(token).split("\n")) {
                    if (line.startsWith("crumb=") || line.startsWith("Y=") || line.startsWith("T=")) {
                        sb.append(line).append('\n');
                    }
                }
                sb.append("token=").append(token).append('\n');
            }
        } else if (op.equals("verifymsisdn")) {
            String msisdn = q.get("msisdn");
            if (msisdn == null || msisdn.trim().isEmpty()) {
                sb.append("400\n");
            } else {
                verified.put(imei, msisdn.trim());
                sb.append("200\n");
            }
        } else if (op.equals("hasVerifiedMSISDN")) {
            sb.append("200\nverified_msisdn=").append(verified.containsKey(imei) ? 1 : 0).append('\n');
        } else {
            Gateway.reply(exchange, 404, "text/plain", ("no fr/" + op).getBytes("UTF-8"));
            return;
        }
        Gateway.text(exchange, sb.toString());
    }
}
