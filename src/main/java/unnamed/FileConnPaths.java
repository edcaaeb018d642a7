/*
 * Collects, once at class load, the memory-card and photo directory properties that are set and
 * non-empty into roots, in that order; roots is empty when neither property exists.
 */
package unnamed;

import java.util.Vector;

public final class FileConnPaths {

    /** the storage roots the phone names (memory card, photos), as file URLs */
    public static String[] roots;

    static {
        Vector found = new Vector();
        String[] paths = { "fileconn.dir.memorycard", "fileconn.dir.photos" };
        for (int i = 0; i < paths.length; i++) {
            String root = System.getProperty(paths[i]);
            if (root != null && root.length() > 0) {
                found.addElement(root);
            }
        }
        roots = new String[found.size()];
        found.copyInto(roots);
    }

    public static byte[] getEmptyData() {
        return null;
    }
}
