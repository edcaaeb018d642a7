package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The flickr manager: refreshed with the other widget managers; its caches are released on exit.
 */
public final class CacheFlusher extends BaseManager {
    private static CacheFlusher instance;

    private CacheFlusher() {
        super("flickr", "1.0.0");
    }

    public static CacheFlusher get() {
        if (instance == null) {
            instance = new CacheFlusher();
        }
        return instance;
    }

    /** Releases the caches of the manager. */
    public static void flush() {
        instance = null;
    }

    public final void execute(TreeNode request, DgwClient client, WbxmlWriter writer, PayloadReader reader, int type, Object[] args) throws Exception {
    }

    public final byte[] buildPayload(TreeNode request) throws IOException {
        return null;
    }

    public final void parseBody(TreeNode request, InputStream stream) throws IOException, ErrorCodeException {
    }

    public final void onTaskDone(TreeNode request, int status) {
        this.failTask(request, 0, (String)null);
    }
}
