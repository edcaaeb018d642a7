package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The WBXML encoding of every request to the gateway, checked against bytes worked out by hand. */
public class WbxmlWriterTest {

    @Test
    public void encodesHeaderTagsAttributesPagesStringsAndOpaque() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter();
        w.start(out, "UTF-8");
        // 0x0105 is code page 1, tag 5. It encodes as 5 + 5 = 0x0A, plus 0x80 for attributes and
        // 0x40 for content, giving 0xCA.
        w.startTagCode(0x0105);                 // page 1, tag 5
        w.attrNamed(0x0203, "ab");              // attribute page 2, token 3, inline value
        // 0x3b + 5 would be 0x40, which clashes with a global. The writer adds 10 instead, giving
        // 0x45, and the value gets a further 128, giving 0xC5.
        w.attrWithCode(2, 0x3b, 0x3b);          // tokens past 0x3a skip the globals 0x40..0x44
        // é takes two bytes in UTF-8 (C3 A9), so the inline string is x, C3, A9 and a 0x00
        // terminator.
        w.text("x\u00e9");
        w.startTagCode(0x0106);
        // 130 encodes as a multi-byte integer: 130 = 1 × 128 + 2, so 0x81 (1 with the continuation
        // bit set), then 0x02.
        w.opaque(new byte[130]);
        w.endTag();
        w.emptyTag(0x0107);
        w.endTag();
        w.flush();

        byte[] opaque = new byte[130];
        byte[] head = {
            0x03, 0x01, 0x6A, 0x00,             // version 1.3, public id 1, UTF-8, no string table
            0x00, 0x01,                         // switch to tag page 1
            (byte) 0xCA,                        // tag 5 + 5 globals, attributes and content flags
            0x00, 0x02,                         // switch to attribute page 2
            0x08, 0x03, 'a', 'b', 0x00,         // attribute 3 + 5, STR_I "ab"
            0x45, (byte) 0xC5,                  // 0x3b + 10, value 0x3b + 10 + 128
            0x01,                               // end of attributes
            0x03, 'x', (byte) 0xC3, (byte) 0xA9, 0x00, // STR_I in UTF-8
            0x4B,                               // tag 6 with content
            (byte) 0xC3, (byte) 0x81, 0x02      // OPAQUE, length 130 as a multi-byte int
        };
        byte[] tail = {
            0x01,                               // end of tag 6
            0x0C,                               // empty tag 7: no content flag, no END
            0x01                                // end of tag 5
        };
        // The middle 130 bytes stay zero, matching the zero-filled opaque data that was written.
        byte[] expected = new byte[head.length + opaque.length + tail.length];
        System.arraycopy(head, 0, expected, 0, head.length);
        // The tail starts after the head and the 130 opaque bytes.
        System.arraycopy(tail, 0, expected, head.length + opaque.length, tail.length);
        assertArrayEquals(expected, out.toByteArray());
    }
}
