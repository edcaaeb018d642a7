package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import com.yahoo.go.app.YGo;

/**
 * The flickr manager (FlickrManager) behind PhotosScreen: the photos uploaded for the account, the upload of
 * the phone's photos, and the thumbnails the screen has decoded. Refreshed with the other widget managers;
 * its caches are released on exit.
 *
 * An upload (op 1, no document) stores each file with DgwClient.storeFileWithStatus under its name:
 * POST /dgw/filestore/&lt;imei&gt;/&lt;name&gt;?resp=xml in chunks of CHUNK_SIZE bytes, resumed from what the
 * gateway already holds of that name; the gateway files it for the account on Flickr.
 *
 * Wire format of the list (op 0): the direct path of BaseManager (like MailStore), one document per
 * request. Tags on page 80 (F:n = 20480+n), attributes on page 16 (A:n = 4096+n):
 * <pre>
 * request  &lt;F:0 A:1=seq A:5=version A:0=#0/&gt;
 * reply    &lt;F:0&gt; &lt;F:1 A:2=id A:3=name A:4=size/&gt;* &lt;/F:0&gt;      (the photos uploaded for the account)
 * Page 0 &lt;1 a7&gt; (alerts) and &lt;6&gt; (error) are handled as in every reply.
 * </pre>
 */
public final class CacheFlusher extends BaseManager {
    private static final int TAG_FLICKR = 20480;
    private static final int TAG_PHOTO = 20481;
    private static final int ATTR_OP = 4096;
    private static final int ATTR_SEQ = 4097;
    private static final int ATTR_ID = 4098;
    private static final int ATTR_NAME = 4099;
    private static final int ATTR_SIZE = 4100;
    private static final int ATTR_VERSION = 4101;

    public static final int OP_LIST = 0;
    public static final int OP_UPLOAD = 1;

    /** bytes sent in one request of an upload */
    public static final int CHUNK_SIZE = 8192;

    private static CacheFlusher instance;

    /** the photos uploaded for the account: {id, name, size} */
    private Vector photos = new Vector();
    /** decoded thumbnails by file URL, the oldest first in thumbOrder */
    private Hashtable thumbs = new Hashtable();
    private Vector thumbOrder = new Vector();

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

    /** Asks for the photos uploaded for the account; the node completes when they are in. */
    public final void refresh(TreeNode request) {
        postDirect(this, request, OP_LIST, null);
    }

    /**
     * Uploads the files (file URLs); progress holds storeFileWithStatus' details (set [4] to 1 to cancel),
     * file the index and size of the file being sent.
     */
    public final void upload(TreeNode request, Vector urls, int[] progress, int[] file) {
        postDirect(this, request, OP_UPLOAD, new Object[] {urls, progress, file});
    }

    /** True if a photo of that name was uploaded for the account. */
    public final synchronized boolean isUploaded(String name) {
        for (int i = 0; i < photos.size(); i++) {
            if (((Object[]) photos.elementAt(i))[1].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public final int getUploadedCount() {
        return photos.size();
    }

    public final Image getThumb(String url) {
        return (Image) thumbs.get(url);
    }

    /** Keeps a thumbnail, dropping the oldest beyond CacheConfig.maxCachedItems. */
    public final void putThumb(String url, Image thumb) {
        synchronized (thumbs) {
            if (thumbs.put(url, thumb) == null) {
                thumbOrder.addElement(url);
            }
            while (thumbOrder.size() > CacheConfig.maxCachedItems) {
                thumbs.remove(thumbOrder.elementAt(0));
                thumbOrder.removeElementAt(0);
            }
        }
    }

    public final void execute(TreeNode request, DgwClient client, WbxmlWriter writer, PayloadReader reader, int type, Object[] args) throws Exception {
        client.lastUrl = this.appName;
        if (type == OP_UPLOAD) {
            upload(client, (Vector) args[0], (int[]) args[1], (int[]) args[2]);
            failTask(request, 0, null);
            return;
        }
        InputStream input = null;
        try {
            ByteArrayOutputStream output = buildDefaultRequest(writer);
            writeRequest(writer, type);
            writer.endTag();
            writer.flushOutput();
            input = fetch(client, output);
            parseBody(request, input);
        } finally {
            if (input != null) {
                input.close();
            }
        }
    }

    private void upload(DgwClient client, Vector urls, int[] progress, int[] file) throws Exception {
        for (int i = 0; i < urls.size(); i++) {
            String url = (String) urls.elementAt(i);
            String name = url.substring(url.lastIndexOf('/') + 1);
            FileConnection connection = (FileConnection) Connector.open(url, Connector.READ);
            try {
                progress[0] = progress[1] = progress[2] = progress[3] = 0;
                file[0] = i;
                file[1] = (int) connection.fileSize();
                String id = client.storeFileWithStatus(name, connection, "image/jpeg", CHUNK_SIZE, true, progress);
                synchronized (this) {
                    if (!isUploaded(name)) {
                        photos.addElement(new Object[] {id, name, new Integer(file[1])});
                    }
                }
            } finally {
                connection.close();
            }
        }
    }

    public final byte[] buildPayload(TreeNode request) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        WbxmlWriter writer = new WbxmlWriter();
        writer.start(output, "UTF-8");
        writeRequest(writer, request.mode);
        writer.flushOutput();
        return output.toByteArray();
    }

    private void writeRequest(WbxmlWriter writer, int op) throws IOException {
        writer.startTagCode(TAG_FLICKR);
        writer.attrNamed(ATTR_SEQ, String.valueOf(this.state++));
        writer.attrNamed(ATTR_VERSION, this.version);
        writer.attrCodePair(ATTR_OP, op);
        writer.endTag();
    }

    public final void parseBody(TreeNode request, InputStream stream) throws IOException, ErrorCodeException {
        PayloadReader reader = new PayloadReader();
        reader.setInput(stream, "UTF-8");
        Vector list = new Vector();
        int event;
        while ((event = processResponse(reader)) != PayloadReader.END_DOCUMENT) {
            if (event == PayloadReader.START_TAG && reader.getTagCode() == TAG_PHOTO) {
                list.addElement(new Object[] {reader.getAttribute(ATTR_ID), reader.getAttribute(ATTR_NAME),
                        new Integer(reader.getIntAttribute(ATTR_SIZE))});
            }
        }
        synchronized (this) {
            photos = list;
        }
        failTask(request, 0, null);
    }

    public final void onTaskDone(TreeNode request, int status) {
        if (YGo.isSignedIn()) {
            refresh(request);
        } else {
            this.failTask(request, 0, (String)null);
        }
    }
}
