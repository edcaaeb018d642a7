package unnamed;

public final class ByteString {
    private String text;

    private ByteString(byte[] data) {
        text = new String(data);
        }

    public static ByteString fromBytes(byte[] data) {
        return ((data == null) ? null : new ByteString(data));
    }

    public final byte[] getBytes() { return text.getBytes(); }

    public final String toString() { return text; }

    public final boolean equals(Object o) {
        if (o == null) { return false; }
        if (o == this) { return true; }
        if (!(o instanceof ByteString)) { return false; }
        
        return text.equals(((ByteString)o).text);
    }

    public final int hashCode() { return text.hashCode(); }
}
