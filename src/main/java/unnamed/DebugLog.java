/*
 * Keeps a short in-memory log of tagged, timestamped strings and shows it, or a storage and heap
 * summary, in an alert dialog with a single OK command. The log is a shared static Vector:
 * addEntry appends to it and showLog reads it newest first. The Handler callbacks do nothing.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class DebugLog implements Handler {

    public static Vector log = new Vector();
    private static final Command okCommand = new Command("OK", Command.OK, 0);
    private static DebugLog instance = new DebugLog();

    public static DebugLog getInstance() {
        return instance;
    }

    /**
     * Each entry is {Integer tag, String value, Long time}; once there are more than 20 the oldest
     * is dropped, so at most 20 remain.
     */
    public static synchronized void addEntry(int tag, String value) {
        Object[] entry;
        entry = new Object[] {new Integer(tag), value, new Long(System.currentTimeMillis())};
        log.addElement(entry);
        if (log.size() > 20) {
            log.removeElementAt(0);
        }
    }

    public final synchronized void showLog() {
        try {
            StringBuffer display = new StringBuffer();
            Object[] entry;
            long time;
            // Newest first, one line per entry in the form "tag value; date".
            for (int i = log.size() - 1; i >= 0; i--) {
                entry = (Object[]) log.elementAt(i);
                display.append(((Integer) entry[0]).intValue()).append(" ");
                display.append((String) entry[1]).append("; ");
                time = ((Long) entry[2]);
                display.append(new Date(time).toString()).append("\n");
            }
            // Any open dialog is closed before this one is shown; any Throwable is printed and
            // swallowed.
            AlertDialog.closeCurrent();
            AlertDialog.showWithCommands(this, display.toString(), new Command[] { okCommand }, false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final synchronized void showMemory() {
        try {
            StringBuffer buf = new StringBuffer(128);
            buf.append("RMS:\n").append(Storage.dumpSummary());
            buf.append(" Memory:\n");
            // Heap figures are raw byte counts from Runtime.
            buf.append(Runtime.getRuntime().freeMemory()).append("[free] / ").append(Runtime.getRuntime().totalMemory()).append("[total]\n");
            AlertDialog.closeCurrent();
            AlertDialog.showWithCommands(this, buf.toString(), new Command[] { okCommand }, false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final boolean accepts(ScrollContainer source, UiComponent event) {
        return false;
    }

    public final void onUpdate(ScrollContainer source, UiComponent event) { }

    public final void onFlagChanged(ScrollContainer source, boolean value) { }
}
