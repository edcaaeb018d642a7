/*
 * Part of the gateway stand-in: the "flickr" provider (the client's flickr manager, CacheFlusher), on the
 * direct path (/dgw?apptype=flickr) or in a batch. Its request is <F:0 A:0=#op> (tags page 80 = 20480+n,
 * attributes page 16 = 4096+n); op 0 lists the photos uploaded for the signed-in account: the complete files
 * it holds in the file store (FileStoreRoute), as <F:0> <F:1 A:2=id A:3=name A:4=size/>* </F:0>. Without an
 * account the reply is a permanent error (page 0 element 6). Wire format as documented in CacheFlusher.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.PayloadReader;
import unnamed.WbxmlWriter;

final class FlickrProvider implements Gateway.Provider {
    private static final int FLICKR = 20480;
    private static final int PHOTO = 20481;
    private static final int A_OP = 4096;
    private static final int A_ID = 4098;
    private static final int A_NAME = 4099;
    private static final int A_SIZE = 4100;

    FlickrProvider(Gateway gateway) {
    }

    public byte[] handle(Gateway.Call call) throws IOException {
        PayloadReader r = call.reader();
        int op = Gateway.Call.op(r, FLICKR, A_OP);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter();
        w.start(out, "UTF-8");
        w.startTagCode(FLICKR);
        if (call.account == null || op != 0) {
            w.startTagCode(6);
            w.attrNamed(11, "1");
            w.text(call.account == null ? "Please sign in to see your Flickr photos." : "Unknown flickr operation " + op);
            w.endTag();
        } else {
            List<FileStoreRoute.Stored> files;
            synchronized (FileStoreRoute.files(call.account)) {
                files = new ArrayList<>(FileStoreRoute.files(call.account).values());
            }
            Gateway.log("  flickr " + call.account.name + ": " + files.size() + " files");
            for (FileStoreRoute.Stored s : files) {
                if (s.complete()) {
                    w.startTagCode(PHOTO);
                    w.attrNamed(A_ID, s.id);
                    w.attrNamed(A_NAME, s.name);
                    w.attrNamed(A_SIZE, String.valueOf(s.total));
                    w.endTag();
                }
            }
        }
        w.endTag();
        w.flush();
        return out.toByteArray();
    }
}
