/*
 * Part of the gateway stand-in: the `util` provider. The client's IconLoader asks it for images (widget icons,
 * ad banners, pictures of pages): <7936 ...>{<7937 a1798=width a1799=height>url</7937>}</7936>, answered by
 * <7938 a1796=url a1798=width a1799=height>OPAQUE(png)</7938> each; the images are blank placeholders drawn here
 * at the size asked, in a colour taken from the url; a captcha's url is answered with the captcha that the mail
 * provider made. AdService asks it for the binary of a rich-media ad:
 * <3840 ...><3849><3850 a769=id a780=url/></3849></3840>, answered by the binary as an opaque in <3840>, built by
 * the displayads provider for the url it named. Not the real service.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import unnamed.PayloadReader;
import unnamed.WbxmlWriter;

final class UtilProvider implements Gateway.Provider {
    private final AdsProvider ads;
    /** The mail provider, whose captchas the phone loads through here. */
    MailProvider mail;

    UtilProvider(AdsProvider ads) {
        this.ads = ads;
    }

    public byte[] handle(Gateway.Call call) throws IOException {
        PayloadReader r = call.reader();
        if (r.next() != PayloadReader.START_TAG) {
            return null;
        }
        int root = r.getTagCode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter();
        w.start(out, "UTF-8");
        w.startTagCode(root);
        int event;
        while ((event = r.next()) != PayloadReader.END_DOCUMENT) {
            if (event != PayloadReader.START_TAG) {
                continue;
            }
            if (r.getTagCode() == 7937) {
                int width = r.getIntAttribute(1798);
                int height = r.getIntAttribute(1799);
                String url = r.readText();
                if (url == null || width <= 0 || height <= 0) {
                    continue;
                }
                Gateway.log("  util: image " + url + " " + width + "x" + height);
                w.startTagCode(7938);
                w.attrNamed(1796, url);
                w.attrNamed(1798, String.valueOf(width));
                w.attrNamed(1799, String.valueOf(height));
                int color = url.hashCode() & 0x7f7f7f | 0x404040;
                byte[] captcha = mail != null ? mail.captchaPng(url) : null;
                w.opaque(captcha != null ? captcha : AdsProvider.png(width, height, color, 0x202020));
                w.endTag();
            } else if (r.getTagCode() == 3850) {
                String url = r.getAttribute(780);
                byte[] binary = ads.binary(url);
                Gateway.log("  util: binary " + url + (binary == null ? ": unknown" : " (" + binary.length + " bytes)"));
                if (binary != null) {
                    w.opaque(binary);
                }
            }
        }
        w.endTag();
        w.flush();
        return out.toByteArray();
    }
}
