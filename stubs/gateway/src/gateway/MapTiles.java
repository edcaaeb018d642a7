/*
 * Part of the gateway stand-in: the map tile hosts the client's TileMapView fetches from (road.geosrv.example,
 * sat.geosrv.example, flow.geosrv.example, reached through the proxy setting). A tile request names a zoom (z=)
 * and a list of tiles (xy=x,y_x,y...); the reply is the 64x64 PNGs back to back, their byte lengths in the X-Tiles
 * header (comma separated, in request order). The tiles are blank placeholders drawn here: a flat colour per
 * layer (road, aerial t=a, hybrid t=h, the transparent traffic overlay) in a checkerboard, with the zoom and x,y
 * written on them, so a pan or a zoom shows. (The client's `local` manager, AccountManager, puts nothing on the
 * wire: its cell-id request needs SupportsCellReporting, off in the stand-in's configuration.)
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

public final class MapTiles implements Gateway.Route {
    /** 3x5 glyphs, rows top down, 3 bits each (4 = left column). */
    private static final String GLYPHS = "0123456789,MAHTZ";
    private static final int[][] FONT = {
        {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
        {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7},
        {0, 0, 0, 2, 4}, {5, 7, 7, 5, 5}, {2, 5, 7, 5, 5}, {5, 5, 7, 5, 5}, {7, 2, 2, 2, 2}, {7, 1, 2, 4, 7}};

    private final String layer;

    private MapTiles(String layer) {
        this.layer = layer;
    }

    /** Registers the three tile hosts with the gateway. */
    public static void register(Gateway gateway) throws IOException {
        gateway.addRoute("host:road.geosrv.example", new MapTiles("road"));
        gateway.addRoute("host:sat.geosrv.example", new MapTiles("sat"));
        gateway.addRoute("host:flow.geosrv.example", new MapTiles("traffic"));
    }

    public void handle(Gateway gateway, HttpExchange exchange, Gateway.Account account, Map<String, String> query)
            throws IOException {
        String kind = layer;
        if (kind.equals("sat")) {
            kind = "h".equals(query.get("t")) ? "hybrid" : "aerial";
        } else if (kind.equals("road") && !"m".equals(query.get("t"))) {
            Gateway.reply(exchange, 400, "text/plain", "bad map type".getBytes());
            return;
        }
        int zoom;
        try {
            zoom = Integer.parseInt(query.get("z"));
        } catch (RuntimeException e) {
            Gateway.reply(exchange, 400, "text/plain", "bad zoom".getBytes());
            return;
        }
        String xy = query.get("xy");
        StringBuilder sizes = new StringBuilder();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String pair : xy == null || xy.isEmpty() ? new String[0] : xy.split("_")) {
            String[] p = pair.split(",");
            byte[] png = draw(kind, zoom, Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
            body.write(png);
            sizes.append(sizes.length() > 0 ? "," : "").append(png.length);
        }
        exchange.getResponseHeaders().set("X-Tiles", sizes.toString());
        Gateway.reply(exchange, 200, "application/octet-stream", body.toByteArray());
    }

    /** One placeholder tile of a layer. */
    static byte[] draw(String kind, int zoom, int x, int y) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        boolean odd = ((x + y) & 1) != 0;
        int base, ink;
        String tag;
        if (kind.equals("traffic")) {
            base = 0;
            ink = 0xffd02020;
            tag = "T";
        } else if (kind.equals("aerial")) {
            base = odd ? 0xff3a5f3a : 0xff456b45;
            ink = 0xffffffff;
            tag = "A";
        } else if (kind.equals("hybrid")) {
            base = odd ? 0xff3a4f5f : 0xff455b6b;
            ink = 0xffffe060;
            tag = "H";
        } else {
            base = odd ? 0xffeee8d5 : 0xfff6f1e2;
            ink = 0xff404040;
            tag = "M";
        }
        for (int j = 0; j < 64; j++) {
            for (int i = 0; i < 64; i++) {
                int c = base;
                if (i == 0 || j == 0) {
                    c = kind.equals("traffic") ? 0 : 0xffa0a0a0;
                }
                if (kind.equals("traffic") && (j == 40 || j == 41)) {
                    c = (x & 1) == 0 ? 0xc0e02020 : 0xc020c020;
                }
                img.setRGB(i, j, c);
            }
        }
        text(img, tag + "Z" + zoom, 4, 4, ink);
        text(img, Integer.toString(x) + ",", 4, 20, ink);
        text(img, Integer.toString(y), 4, 34, ink);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Writes text in the 3x5 glyphs at scale 2, clipped to the tile. */
    private static void text(BufferedImage img, String s, int x, int y, int ink) {
        for (int k = 0; k < s.length(); k++) {
            int g = GLYPHS.indexOf(s.charAt(k));
            if (g < 0) {
                continue;
            }
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 3; col++) {
                    if ((FONT[g][row] & (4 >> col)) != 0) {
                        for (int d = 0; d < 4; d++) {
                            int px = x + k * 8 + col * 2 + (d & 1), py = y + row * 2 + (d >> 1);
                            if (px < 64 && py < 64) {
                                img.setRGB(px, py, ink);
                            }
                        }
                    }
                }
            }
        }
    }
}
