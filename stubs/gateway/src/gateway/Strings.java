/*
 * Encodes a UI string table as the client's TokenTable reads it: <47> holding one <3> per string, the first
 * one the table's version number. Used by the gateway stand-in and to build the bundled _ftu.wbxml file.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import unnamed.WbxmlWriter;

public final class Strings {
    /** Builds the bundled base table: java gateway.Strings src/main/strings/en_US_ftu.txt src/main/resources/en_US_ftu.wbxml */
    public static void main(String[] args) throws IOException {
        List<String> lines = new java.util.ArrayList<>();
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(args[0]))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                lines.add(line);
            }
        }
        java.nio.file.Files.write(java.nio.file.Paths.get(args[1]), encode(lines, 416669528L, 30));
    }

    /**
     * @param lines "index<TAB>text" lines, index the string's place in the client's TokenTable
     * @param base the place of the version, the first entry of the table (30 base strings, 122 extension)
     */
    public static byte[] encode(List<String> lines, long version, int base) throws IOException {
        int count = 0;
        String[] texts = new String[2000];
        for (String line : lines) {
            int tab = line.indexOf('\t');
            int index = Integer.parseInt(line.substring(0, tab).trim()) - base;
            texts[index] = line.substring(tab + 1).replace("\\n", "\n");
            count = Math.max(count, index + 1);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter();
        w.start(out, "UTF-8");
        w.startTagCode(47);
        w.textElement(3, Long.toString(version));
        for (int i = 1; i < count; i++) {
            w.startTagCode(3);
            if (texts[i] != null) {
                w.text(texts[i]);
            }
            w.endTag();
        }
        w.endTag();
        w.flush();
        return out.toByteArray();
    }
}
