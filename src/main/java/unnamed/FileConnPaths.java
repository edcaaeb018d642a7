package unnamed;

import java.util.Vector;

public final class FileConnPaths {

    static {
        new Vector();
        String[] paths = { "fileconn.dir.memorycard", "fileconn.dir.photos" };
    }

    public static byte[] getEmptyData() {
        return null;
    }
}
