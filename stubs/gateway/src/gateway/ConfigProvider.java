/*
 * The gateway stand-in's "config" provider (AppConfig2, requests 1975 and 1982): the device configuration,
 * display and theme records, start-up parameters, server sections (section<n>.txt) and UI strings of
 * data/config/, and the resource files of data/config/res/. Part of the stand-in, not the real service.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import unnamed.PayloadReader;
import unnamed.WbxmlWriter;

final class ConfigProvider implements Gateway.Provider {
    private static final String[] RECORDS = {"config", "display", "display_l", "theme", "theme_l", "params"};
    private final Gateway gateway;

    ConfigProvider(Gateway gateway) {
        this.gateway = gateway;
    }

    public byte[] handle(Gateway.Call call) throws IOException {
        PayloadReader r = call.reader();
        int mode = 0;
        if (r.next() == PayloadReader.START_TAG && r.getTagCode() == 7680) {
            mode = r.getIntAttribute(1536) & 0xff;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter();
        w.start(out, "UTF-8");
        w.startTagCode(7680);
        if (mode == 0) {
            for (String name : RECORDS) {
                String records = records("config/" + name + ".txt");
                if (records != null) {
                    w.startTagCode(7692);
                    w.attrNamed(1542, name);
                    w.text(records);
                    w.endTag();
                }
            }
            w.textElement(7693, Long.toString(new File(gateway.data, "config").lastModified()));
            for (int section = 1; section <= 4; section++) {
                String name = "config/section" + section + ".txt";
                if (new File(gateway.data, name).exists()) {
                    // one record: "index=value" lines are its string fields
                    w.startTagCode(7695);
                    w.attrNamed(1546, Integer.toString(section));
                    w.startTagCode(7696);
                    for (String line : gateway.lines(name)) {
                        int eq = line.indexOf('=');
                        w.startTagCode(7697);
                        w.attrNamed(1547, line.substring(0, eq));
                        w.text(line.substring(eq + 1));
                        w.endTag();
                    }
                    w.endTag();
                    w.endTag();
                }
            }
            File strings = new File(gateway.data, "config/strings.txt");
            if (strings.exists()) {
                w.startTagCode(7703);
                w.opaque(Strings.encode(gateway.lines("config/strings.txt"), 1685008161L, 122));
                w.endTag();
            }
        } else {
            File[] files = new File(gateway.data, "config/res").listFiles();
            if (files != null) {
                for (File f : files) {
                    w.startTagCode(7701);
                    w.attrNamed(1542, f.getName());
                    w.opaque(Files.readAllBytes(f.toPath()));
                    w.endTag();
                }
            }
        }
        w.endTag();
        w.flush();
        return out.toByteArray();
    }

    /** "key=value" lines as the client's records: each a key and a value split by \u001f, ended by \u000b. */
    private String records(String name) throws IOException {
        if (!new File(gateway.data, name).exists()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String line : gateway.lines(name)) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                sb.append('\n').append(line, 0, eq).append('\u001f').append(line.substring(eq + 1)).append('\u000b');
            }
        }
        return sb.toString();
    }
}
