package unnamed;

import com.yahoo.go.app.YGo;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Applies settings that the server hands down (provisioning) at once and writes them to the
 * settings storage later, one at a time when the application is idle ({@link #pump()}, called
 * by {@link ResourceCache}) or all at once ({@link #commit()}, when a session ends).
 */
public final class ConfigManager {
    private static ConfigManager instance;
    private static final Object lock = new Object();

    /** Settings not yet written: Integer setting id -> value. */
    private final Hashtable pending = new Hashtable(4);

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new ConfigManager();
            }
            return instance;
        }
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * Mail disabled by provisioning: mail commands show the unavailable notice (setting 20).
     */
    public final void setMailDisabled(boolean disabled) {
        YGo.instance.showMenuIcons = disabled;
        set(20, disabled ? Boolean.TRUE : Boolean.FALSE);
    }

    private void set(int id, Object value) {
        synchronized (pending) {
            pending.put(new Integer(id), value);
        }
    }

    /**
     * @return true if settings wait to be written
     */
    public final boolean hasWork() {
        synchronized (pending) {
            return !pending.isEmpty();
        }
    }

    /**
     * Writes one pending setting.
     */
    public final void pump() {
        Integer id;
        Object value;
        synchronized (pending) {
            Enumeration e = pending.keys();
            if (!e.hasMoreElements()) {
                return;
            }
            id = (Integer) e.nextElement();
            value = pending.get(id);
            pending.remove(id);
        }
        Storage.setSetting(id.intValue(), value);
    }

    /**
     * Writes all pending settings.
     */
    public final void commit() {
        while (hasWork()) {
            pump();
        }
    }
}
