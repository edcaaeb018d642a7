package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Panel that shows alert messages.
 */
public class AlertPanel extends UiComponent {
    public boolean needsRedraw = false;

    public BaseScreen listener = null;

    public boolean pressed = false;

    public static boolean alertsEnabled = false;

    public String pendingText = null;

    public boolean hidden;
    public boolean newAlert;
    public int kind = 0;
    public int state = 0;

    public static Image alertIcon = null;

    /** timestamp of last alert update. */
    public long timestamp = 0;

    /** current message text. */
    public String message = null;

    /**
     * Every new panel reloads the shared static alertIcon, and newAlert starts true.
     */
    public AlertPanel() {
        alertIcon = GameCanvas.loadImage("nalert_car.png");
        newAlert = true;
    }

    public final boolean onFocusChanged(boolean on) {
        return false;
    }

    public final void onDeleteKey() {}

    public void paint(Graphics g) {}

    public void onAppear() {}

    public void onDisappear() {}

    public static void setAlertsEnabled(boolean enabled) {
        alertsEnabled = enabled;
    }

    /**
     * Replacing the listener drops any pendingText.
     */
    public final void setListener(BaseScreen baseScreen) {
        pendingText = null;
        listener = baseScreen;
    }

    /**
     * Only a real change does work: it clears needsRedraw and then calls onPressedChanged.
     */
    public final void setPressed(boolean cp) {
        if (pressed == cp) {
            // no change, no work.
            return;
        }
        pressed = cp;
        needsRedraw = false;
        onPressedChanged(cp);
    }

    /**
     * Called when the pressed state changes.
     */
    public void onPressedChanged(boolean cp) {}

    /**
     * Show the given alert text, or clear it when text is null.
     *
     * @param text
     * the message, or null
     */
    public final void showMessage(int kind, String text) {
        // Text is kept only while the canvas has an overlay; without one it is dropped with state
        // 4. Null text clears the message with state 0. The hook and the repaint run in all three
        // cases.
        if (text != null) {
            if (GameCanvas.getInstance().overlay == null) {
                state = 4;
                message = null;
            } else {
                message = text;
                state = 1;
                newAlert = true;
                timestamp = System.currentTimeMillis();
            }
        } else {
            message = text;
            state = 0;
        }

        onMessageChanged(text);
        GameCanvas.getInstance().requestPaint(this);
    }

    /**
     * Called when the message has been updated.
     */
    public void onMessageChanged(String text) {}

    public void onOpen() {}

    public void onClose() {}
    public void onEnter() {}
    public void onExit() {}

    /**
     * The icon is not stored here; it is only passed on to onIconChanged.
     */
    public final void setIcon(Image icon) {
        onIconChanged(icon);
    }

    public void onIconChanged(Image icon) {}
}
