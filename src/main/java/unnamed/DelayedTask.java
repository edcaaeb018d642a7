package unnamed;

import java.util.TimerTask;

/**
 * TimerTask that either passes an event to a UiComponent together with the time since its previous
 * run (mode 0), or hands saved state to a target and cancels one-shot timers (mode 1). A paused
 * run returns before lastRunTime is updated, so the first elapsed time after resuming includes the
 * paused span.
 */
public final class DelayedTask extends TimerTask {
    private boolean firstRun;

    public int mode; // 0: component event, 1: timer callback

    private Object[] args;
    private long lastRunTime;
    public boolean paused;

    public DelayedTask(int mode, Object[] args, boolean paused) {
        this.mode = mode;
        this.args = args;
        this.firstRun = true;
        this.paused = paused;
    }

    public final void run() {
        if (paused) {
            return;
        }

        long now = System.currentTimeMillis();
        UiComponent comp;
        Object[] state;
        switch (mode) {
            case 0: {
                try {
                    comp = (UiComponent) args[1];

                    // ignore event if another screen is pending
                    UiComponent pending = GameCanvas.getInstance().pendingScreen;
                    // A skipped event still falls through to the lastRunTime update below.
                    if (pending != null && pending != comp) {
                        break;
                    }

                    int event = ((Integer) args[0]).intValue();
                    // elapsed time is -1 on the first run
                    boolean didWork = comp.acceptEvent(event, firstRun ? -1 : now - lastRunTime);

                    // repaint the region reported by the component
                    if (didWork) {
                        int[] offsets = comp.getOffsets(event);
                        // An offsets[0] of -1 means there is no region to repaint.
                        if (offsets[0] != -1) {
                            GameCanvas.getInstance().repaintRegion(offsets);
                            GameCanvas.getInstance().repaintNow();
                        }
                    }
                } catch (Exception e) {
                    // ignored
                }
                break;
            }
            case 1: {
                try {
                    // args: target, repeat flag, timer id, state
                    Object obj = args[0];
                    state = (Object[]) args[3];
                    if (obj instanceof UiComponent) {
                        ((UiComponent) obj).restoreState(state);
                    }
                    if (obj instanceof BaseScreen) {
                        ((BaseScreen) obj).onFrameUpdate(state);
                    }

                    // a one-time timer is removed from the scheduler
                    int times = ((Integer) args[1]).intValue();
                    // A repeat value of 0 cancels the timer whose id is in args[2].
                    if (times == 0) {
                        Scheduler.cancel(((Integer) args[2]).intValue());
                    }
                } catch (Exception e) {
                    // ignored
                }
                break;
            }
            default:
                break;
        }
        lastRunTime = now;
        firstRun = false;
    }
}
