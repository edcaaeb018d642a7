/*
 * Wraps a byte array together with its text decoded in the platform default charset. The array is
 * copied on construction and again on every read. Equality and hashing use only the decoded text.
 */
package unnamed;

public final class ByteString {
    private String text;
    private byte[] bytes;

    private ByteString(byte[] data) {
        text = new String(data);
        bytes = new byte[data.length];
        System.arraycopy(data, 0, bytes, 0, data.length);
        }

    public static ByteString fromBytes(byte[] data) {
        return ((data == null) ? null : new ByteString(data));
    }

    public final byte[] getBytes() {
        byte[] copy = new byte[bytes.length];
        System.arraycopy(bytes, 0, copy, 0, bytes.length);
        return copy;
    }

    public final String toString() { return text; }

    public final boolean equals(Object o) {
        if (o == null) { return false; }
        if (o == this) { return true; }
        if (!(o instanceof ByteString)) { return false; }
        
        // Two arrays whose bytes differ but decode to the same text compare equal.
        return text.equals(((ByteString)o).text);
    }

    public final int hashCode() { return text.hashCode(); }
}
