/*
 * Command listener that also receives delete-key presses and focus-change notifications.
 */
package unnamed;

import javax.microedition.lcdui.CommandListener;

public interface ScreenListener extends CommandListener {
    public void onDeleteKey();

    public boolean onFocusChanged(boolean gained);
}
