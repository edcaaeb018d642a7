package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas of the ad player in its standalone mode: paints the player and hands it keys and taps.
 */
public final class AdCanvas extends Canvas {
    protected final void paint(Graphics g) {
        if (AdPlayer.instance != null) {
            AdPlayer.instance.paint(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        AdPlayer.keyPressed(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        AdPlayer.pointerPressed(x, y);
    }

    protected final void showNotify() {
        if (AdPlayer.instance != null) {
            AdPlayer.instance.showNotify();
        }
    }

    protected final void sizeChanged(int w, int h) {
        if (AdPlayer.instance != null) {
            AdPlayer.instance.sizeChanged(w, h);
        }
    }
}
