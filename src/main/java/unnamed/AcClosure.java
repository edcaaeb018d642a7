/*
 * Repeats the last pressed key on a timer. An outer task created with true owns an inner task. On
 * each tick, the outer task decides whether to post the inner task to the UI thread, and the inner
 * task then repeats the key. The static state flag is set to 1 on posting and cleared by the inner
 * run, so the outer task posts nothing more until the inner task has run.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.util.TimerTask;

// Outer task paces key repeats and hands each one to its inner task.
public final class AcClosure
        extends TimerTask
    {

        public final void run()
        {
            // Inner task (no next): repeats GameCanvas.lastKey once and clears the shared state.
            if(next == null && cancelled == false)
            {
                ran = true;
                GameCanvas gamecanvas = GameCanvas.getInstance();
                gamecanvas.handleKeyRepeat(GameCanvas.lastKey);
                state = 0;
                return;
            }
            if(state == 0)
            {
                boolean flag = false;
                // Thins out repeats by tick count: counts 0–2 post nothing, 3–10 post only on
                // multiples of 3 (3, 6, 9), 11–20 post on even counts (12, 14 … 20), and later
                // counts post every tick.
                if(count <= 2)
                {
                    flag = true;
                } else
                if(count <= 10)
                {
                    if(count % 3 != 0)
                        flag = true;
                } else
                if(count <= 20)
                {
                    if(count % 2 != 0)
                        flag = true;
                }
                if(!flag)
                {
                    state = 1;
                    YGo.postToUi(next);
                }
                // The count advances only while state is 0, so ticks spent waiting for the UI do
                // not speed up the repeat.
                count++;
            }
        }

        /**
         * The outer task cancels its timer and returns the inner task's result; the inner task
         * only records the cancellation and reports whether it had already run.
         */
        public final boolean cancel()
        {
            if(next != null)
            {
                super.cancel();
                return next.cancel();
            }
            cancelled = true;
            return ran;
        }

        public int count;
        public boolean ran;
        public boolean cancelled;
        public AcClosure next;
        public static int state = 0;


        public AcClosure(boolean flag)
        {
            super();
            count = 0;
            ran = false;
            cancelled = false;
            next = null;
            if(flag)
            {
                // A new outer task resets the shared state so an earlier outstanding post does not
                // hold it back.
                state = 0;
                next = new AcClosure(false);
            }
        }
    }
