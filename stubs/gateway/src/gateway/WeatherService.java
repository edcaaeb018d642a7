/*
 * The gateway stand-in's "weather" provider (the client's WeatherProvider), on both the batch path (/dgw/ms,
 * the request document is the client's 5120 header) and the direct path (/dgw?apptype=weather, the headers
 * inside the client's element 0; one request may hold several). Each header (attr 1024 the request type) gets
 * one 5121 reply element, in order:
 *   1034 saved cities and unit -> 5127{5128{5129 id}...}, 5135 unit       (the account's, from data/weather/accounts.txt)
 *   1031 forecasts (5127{5129 id...}, 5135 unit) -> 5127{5128 city...}   (from data/weather/cities.txt, in the unit asked for)
 *   1030 city search (5133 query) -> 5127 count{5128{5129 id, 5130 city, 5144 state, 5145 country}...}
 *   1024 add/remove (5122{5123 op 1035/1036 {5129 id}}) -> empty 5121
 * It keeps each account's cities and unit in memory (a client not signed in shares one anonymous set); the
 * unit the account last asked its forecasts in is the unit it reports. Part of the stand-in, not the real service.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.PayloadReader;
import unnamed.WbxmlWriter;

final class WeatherService implements Gateway.Provider {
    /** The most cities an account keeps (as the client). */
    private static final int MAX_CITIES = 10;
    /** The most cities a search answers. */
    private static final int MAX_FOUND = 10;

    /** A city of the data: the fields of its line, the conditions now and the days split. */
    private static final class City {
        String id, name, state, country, sunrise, sunset;
        int humidity;
        double pressure;
        String[] now;
        List<String[]> days = new ArrayList<>();
    }

    /** What the stand-in keeps for one account. */
    private static final class Saved {
        final List<String> cities = new ArrayList<>();
        String unit;
    }

    private final Map<String, City> cities = new LinkedHashMap<>();
    private final Map<String, Saved> initial = new LinkedHashMap<>();
    private final Saved anonymous = new Saved();

    WeatherService(Gateway gateway) throws IOException {
        for (String line : gateway.lines("weather/cities.txt")) {
            String[] f = line.split("\\|");
            if (f.length < 10) {
                continue;
            }
            City c = new City();
            c.id = f[0];
            c.name = f[1];
            c.state = f[2];
            c.country = f[3];
            c.humidity = Integer.parseInt(f[4].trim());
            c.pressure = Double.parseDouble(f[5].trim());
            c.sunrise = f[6];
            c.sunset = f[7];
            c.now = f[8].split(",");
            for (String d : f[9].split(";")) {
                c.days.add(d.split(","));
            }
            cities.put(c.id, c);
        }
        for (String line : gateway.lines("weather/accounts.txt")) {
            String[] f = line.split("\\|");
            Saved s = new Saved();
            s.unit = f.length > 1 && !f[1].isEmpty() ? f[1] : null;
            if (f.length > 2) {
                for (String id : f[2].split(",")) {
                    if (!id.trim().isEmpty()) {
                        s.cities.add(id.trim());
                    }
                }
            }
            initial.put(f[0], s);
        }
    }

    /** The saved cities and unit of the caller, made from the data on first use. */
    private Saved saved(Gateway.Account account) {
        if (account == null) {
            return anonymous;
        }
        synchronized (account.state) {
            Saved s = (Saved) account.state.get("weather");
            if (s == null) {
                s = new Saved();
                Saved from = initial.get(account.name);
                if (from != null) {
                    s.cities.addAll(from.cities);
                    s.unit = from.unit;
                }
                account.state.put("weather", s);
            }
            return s;
        }
    }

    public byte[] handle(Gateway.Call call) throws IOException {
        Saved saved = saved(call.account);
        PayloadReader r = call.reader();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter();
        w.start(out, "UTF-8");
        int type = -1;
        int op = -1;
        String query = null;
        String unit = null;
        List<String> ids = new ArrayList<>();
        ArrayDeque<Integer> open = new ArrayDeque<>();
        int event;
        while ((event = r.next()) != PayloadReader.END_DOCUMENT) {
            if (event == PayloadReader.START_TAG) {
                int tag = r.getTagCode();
                if (tag == 5129 || tag == 5133 || tag == 5135 || tag == 5143) {
                    String s = r.readText();
                    s = s != null ? s.trim() : null;
                    if (tag == 5129 && s != null) {
                        ids.add(s);
                    } else if (tag == 5133) {
                        query = s;
                    } else if (tag == 5135) {
                        unit = s;
                    }
                    continue;
                }
                if (tag == 5120) {
                    type = r.getIntAttribute(1024);
                    op = -1;
                    query = null;
                    unit = null;
                    ids.clear();
                } else if (tag == 5123) {
                    op = r.getIntAttribute(1024);
                }
                if (!r.isEmptyElement()) {
                    open.push(tag);
                } else if (tag == 5120) {
                    reply(w, saved, type, op, query, unit, ids);
                }
            } else if (event == PayloadReader.END_TAG && !open.isEmpty() && open.pop() == 5120) {
                reply(w, saved, type, op, query, unit, ids);
            }
        }
        w.flush();
        return out.toByteArray();
    }

    /** Writes the 5121 reply of one request header. */
    private void reply(WbxmlWriter w, Saved saved, int type, int op, String query, String unit, List<String> ids)
            throws IOException {
        w.startTagCode(5121);
        switch (type) {
            case 1034:
                synchronized (saved) {
                    w.startTagCode(5127);
                    for (String id : saved.cities) {
                        w.startTagCode(5128);
                        w.textElement(5129, id);
                        w.endTag();
                    }
                    w.endTag();
                    w.textElement(5135, saved.unit);
                }
                break;
            case 1031: {
                boolean metric = "c".equalsIgnoreCase(unit);
                if (unit != null) {
                    synchronized (saved) {
                        saved.unit = metric ? "c" : "f";
                    }
                }
                w.startTagCode(5127);
                for (String id : ids) {
                    City c = cities.get(id);
                    if (c != null) {
                        forecast(w, c, metric);
                    }
                }
                w.endTag();
                break;
            }
            case 1030: {
                List<City> found = search(query);
                w.startTagCode(5127);
                w.attrNamed(1030, String.valueOf(found.size()));
                for (City c : found) {
                    w.startTagCode(5128);
                    w.textElement(5129, c.id);
                    w.textElement(5130, c.name);
                    w.textElement(5144, "*".equals(c.state) ? "" : c.state);
                    w.textElement(5145, c.country);
                    w.endTag();
                }
                w.endTag();
                break;
            }
            case 1024:
                synchronized (saved) {
                    for (String id : ids) {
                        if (op == 1035 && cities.containsKey(id)) {
                            saved.cities.remove(id);
                            saved.cities.add(0, id);
                            while (saved.cities.size() > MAX_CITIES) {
                                saved.cities.remove(saved.cities.size() - 1);
                            }
                        } else if (op == 1036) {
                            saved.cities.remove(id);
                        }
                    }
                }
                break;
            default:
                break;
        }
        w.endTag();
    }

    /** Cities whose name (alone, with state or country) or id starts with the query, in data order. */
    private List<City> search(String query) {
        List<City> found = new ArrayList<>();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            return found;
        }
        for (City c : cities.values()) {
            String name = c.name.toLowerCase(Locale.ROOT);
            if (name.startsWith(q) || (name + ", " + c.state.toLowerCase(Locale.ROOT)).startsWith(q)
                    || (name + ", " + c.country.toLowerCase(Locale.ROOT)).startsWith(q)
                    || c.id.toLowerCase(Locale.ROOT).equals(q)) {
                found.add(c);
                if (found.size() == MAX_FOUND) {
                    break;
                }
            }
        }
        return found;
    }

    /** One city's 5128 element: place, units, details, now and the days, in °F/in or °C/mb. */
    private void forecast(WbxmlWriter w, City c, boolean metric) throws IOException {
        w.startTagCode(5128);
        w.startTagCode(5136);
        w.attrNamed(1025, c.id);
        w.attrNamed(1032, c.name);
        w.attrNamed(1033, c.state);
        w.attrNamed(1034, c.country);
        w.endTag();
        w.startTagCode(5137);
        w.attrNamed(1035, metric ? "C" : "F");
        w.attrNamed(1036, metric ? "mb" : "in");
        w.endTag();
        w.startTagCode(5138);
        w.attrNamed(1039, temp(c.now[3], metric));
        w.endTag();
        w.startTagCode(5139);
        w.attrNamed(1041, String.valueOf(c.humidity));
        // hundredths of the unit
        w.attrNamed(1042, String.valueOf(Math.round((metric ? c.pressure * 33.8639 : c.pressure) * 100)));
        w.endTag();
        w.startTagCode(5140);
        w.attrNamed(1044, c.sunrise);
        w.attrNamed(1045, c.sunset);
        w.endTag();
        w.startTagCode(5141);
        w.attrNamed(1026, c.now[0]);
        w.attrNamed(1048, c.now[1]);
        w.attrNamed(1046, temp(c.now[2], metric));
        w.attrNamed(1029, String.valueOf(System.currentTimeMillis() / 1000));
        w.endTag();
        // the days from today: 1049 the day of the week (1 Sunday .. 7 Saturday)
        Calendar day = Calendar.getInstance();
        for (String[] d : c.days) {
            w.startTagCode(5142);
            w.attrNamed(1049, String.valueOf(day.get(Calendar.DAY_OF_WEEK)));
            w.attrNamed(1026, d[0]);
            w.attrNamed(1048, d[1]);
            w.attrNamed(1050, temp(d[2], metric));
            w.attrNamed(1051, temp(d[3], metric));
            w.endTag();
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        w.endTag();
    }

    /** A °F figure of the data in the unit asked for, rounded to whole degrees. */
    private static String temp(String fahrenheit, boolean metric) {
        int f = Integer.parseInt(fahrenheit.trim());
        return String.valueOf(metric ? Math.round((f - 32) * 5 / 9.0) : f);
    }
}
