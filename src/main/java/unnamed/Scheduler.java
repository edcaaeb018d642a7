package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The shared timer: one-shot and repeating component timers (a DelayedTask
 * calls restoreState of its target), and hibernation: after the given idle
 * time the registered Pausable is shown (onShow) and key input waits for the
 * fire key, which wakes the application (onHide).
 */
public final class Scheduler {
    public static long lastActivityTime = System.currentTimeMillis();
    public static long lastIdleTime;

    private static final Object lock = new Object();
    private static Timer timer;
    private static boolean stopped;
    private static boolean paused;
    private static boolean suspended;
    /** Idle ms before hibernation, 0 for none. */
    private static long hibernation;
    private static Pausable sleeper;
    private static TimerTask watchdog;
    /** Integer id -> DelayedTask. */
    private static Hashtable tasks = new Hashtable();
    private static int nextId;

    public static Timer getTimer() {
        synchronized (lock) {
            if (timer == null && !stopped) {
                timer = new Timer();
            }
            return timer;
        }
    }

    /**
     * Runs target.restoreState(state) once after delay ms; returns the timer id.
     */
    public static int schedule(Object target, int delay, Object[] state) {
        return add(target, delay, 0, state);
    }

    /**
     * Runs target.restoreState(state) every period ms after delay ms.
     */
    public static int scheduleRepeat(Object target, int delay, int period, Object[] state) {
        return add(target, delay, period, state);
    }

    private static int add(Object target, int delay, int period, Object[] state) {
        synchronized (lock) {
            Timer t = getTimer();
            if (t == null) {
                return -1;
            }
            int id = ++nextId;
            Integer key = new Integer(id);
            DelayedTask task = new DelayedTask(1,
                    new Object[] { target, new Integer(period > 0 ? 1 : 0), key, state }, paused);
            tasks.put(key, task);
            if (delay < 0) {
                delay = 0;
            }
            if (period > 0) {
                t.schedule(task, delay, period);
            } else {
                t.schedule(task, delay);
            }
            return id;
        }
    }

    /**
     * Runs a task every period ms after delay ms (period 0 runs it once).
     */
    public static void scheduleDelayed(TimerTask task, int delay, long period) {
        synchronized (lock) {
            Timer t = getTimer();
            if (t == null) {
                return;
            }
            if (period > 0) {
                t.schedule(task, delay, period);
            } else {
                t.schedule(task, delay);
            }
        }
    }

    /** Cancels a timer from schedule or scheduleRepeat. */
    public static void cancel(int id) {
        synchronized (lock) {
            DelayedTask task = (DelayedTask) tasks.remove(new Integer(id));
            if (task != null) {
                task.cancel();
            }
        }
    }

    /**
     * Registers the Pausable shown while hibernating; the idle time is
     * checked every checkSeconds seconds.
     */
    public static void register(Pausable p, int checkSeconds) {
        synchronized (lock) {
            sleeper = p;
            if (watchdog != null) {
                watchdog.cancel();
            }
            Timer t = getTimer();
            if (t == null) {
                return;
            }
            watchdog = new TimerTask() {
                public final void run() {
                    checkIdle();
                }
            };
            t.schedule(watchdog, checkSeconds * 1000L, checkSeconds * 1000L);
        }
    }

    /** Sets the idle time before hibernation, in seconds (0: never). */
    public static void setHibernation(int seconds) {
        hibernation = seconds > 0 ? seconds * 1000L : 0L;
    }

    private static void checkIdle() {
        Pausable p;
        synchronized (lock) {
            if (suspended || paused || hibernation <= 0L
                    || System.currentTimeMillis() - lastActivityTime < hibernation
                    || RequestWorker.anyHasPending()
                    || (sleeper != null && sleeper.isBusy())) {
                return;
            }
            suspended = true;
            p = sleeper;
        }
        if (p != null) {
            p.onShow();
        }
    }

    public static boolean isSuspended() {
        return suspended;
    }

    /** The fire key while hibernating: wakes the application. */
    public static void handleSuspendedFire() {
        lastActivityTime = System.currentTimeMillis();
        resume();
    }

    /** Pauses all component timers (the application is paused). */
    public static void pause() {
        synchronized (lock) {
            paused = true;
            setPaused(true);
        }
    }

    /** Resumes the timers and leaves hibernation. */
    public static void resume() {
        Pausable p = null;
        synchronized (lock) {
            paused = false;
            setPaused(false);
            if (suspended) {
                suspended = false;
                p = sleeper;
            }
        }
        if (p != null) {
            p.onHide();
        }
    }

    private static void setPaused(boolean pause) {
        for (Enumeration e = tasks.elements(); e.hasMoreElements();) {
            ((DelayedTask) e.nextElement()).paused = pause;
        }
    }

    /** Stops the timer for good (the application exits). */
    public static void stop() {
        synchronized (lock) {
            stopped = true;
            tasks.clear();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }
}
