/*
 * Posts a wrapped Runnable to a Handler after a delay and can withdraw it with cancel. Before
 * running, the wrapper checks the cancelled flag and the current task field. It re-posts itself at
 * intervalMillis only when repeat is set, which schedule never does.
 */
package app.timing;

import android.os.Handler;

public class RepeatingTask {
    private Runnable task;
    private long intervalMillis;
    private boolean repeat;
    private Handler handler;
    private boolean cancelled;

    public void cancel() {
        cancelled = true;
        if (handler != null) {
            handler.removeCallbacks(task);
        }
        task = null;
    }

    public void schedule(Runnable runnable, int delayMillis, Handler handler) {
        scheduleInternal(delayMillis, 0, false, handler, runnable);
    }

    private void scheduleInternal(int delayMillis, final int intervalMillis, final boolean repeat, final Handler handler, final Runnable runnable) {
        this.intervalMillis = intervalMillis;
        this.repeat = repeat;
        this.handler = handler;
        // Resetting cancelled lets an instance be scheduled again after cancel. The handler must
        // not be null, because postDelayed is called on it.
        cancelled = false;
        task = new Runnable() {
            @Override
            public void run() {
                if (!cancelled && task != null) {
                    runnable.run();
                    if (RepeatingTask.this.repeat) {
                        RepeatingTask.this.handler.postDelayed(task, RepeatingTask.this.intervalMillis);
                    }
                }
            }
        };
        handler.postDelayed(task, delayMillis);
    }
}
