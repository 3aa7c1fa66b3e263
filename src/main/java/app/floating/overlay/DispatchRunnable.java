/*
 * Runs one of many small jobs chosen by kind against an untyped target, so unrelated components
 * can share one Runnable class for posting. Each branch casts the target, so its runtime type must
 * match the kind or a ClassCastException is thrown. Some branches are counters that act when they
 * reach zero, and one drains a serial executor one task per run. The rest forward to a single
 * method on the target, and unknown kinds return without doing anything.
 */
package app.floating.overlay;

import android.os.HandlerThread;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import calls.DeferredCall;
import com.garbetra.aliol.FloatingNumberService;
import events.EventCallback;
import events.EventCollector;
import executors.SerialExecutor;
import refcount.RefCounter;
import startup.EngineInitTask;
import sync.PendingCounter;
import tasks.PendingTask;
import timing.IdleMonitor;
import timing.MonitorState;
import updates.UpdateTask;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 8:
                {
                    PendingCounter counter = (PendingCounter) target;
                    // The decrement happens under the counter's lock and is skipped once finished
                    // is set. Only a step from 1 to 0 calls complete(). A further decrement to -1
                    // stores an IllegalStateException in failure instead of throwing.
                    synchronized (counter.lock) {
                        if (!counter.finished) {
                            long remaining = --counter.pending;
                            if (remaining <= 0L) {
                                if (remaining < 0L) {
                                    counter.failure = new IllegalStateException();
                                } else {
                                    counter.complete();
                                }
                            }
                        }
                    }
                    return;
                }
            case 12:
                {
                    RefCounter refCounter = (RefCounter) target;
                    // Unlike kind 8, this decrement takes no lock and throws. A count of 1 becomes
                    // 0 and fires onZero, while a count of 0 becomes -1 and throws with the
                    // message "-1".
                    int remaining = --refCounter.count;
                    if (remaining <= 0) {
                        if (remaining < 0) {
                            throw new IllegalStateException(String.valueOf(refCounter.count));
                        }
                        refCounter.callback.onZero();
                        return;
                    }
                    return;
                }
            case 9:
                ((HandlerThread) target).quit();
                return;
            case 6:
                ((EngineInitTask) target).loader.jni.prefetchDefaultFontManager();
                return;
            case 3:
                IdleMonitor monitor = (IdleMonitor) target;
                // Once idleMillis reaches 300000, the host state is flagged as timed out and the
                // counter is reset to 0. The full amount must build up again before the next flag.
                if (monitor.idleMillis >= 300000) {
                    ((MonitorState) monitor.host.state).timedOut = true;
                    monitor.idleMillis = 0;
                    return;
                }
                return;
            case 4:
                {
                    SerialExecutor serialExecutor = (SerialExecutor) target;
                    // The compare-and-set lets only one drain run at a time. A concurrent dispatch
                    // that loses sees running already true and returns at once.
                    if (serialExecutor.running.compareAndSet(false, true)) {
                        try {
                            Runnable runnable = serialExecutor.queue.poll();
                            if (runnable != null) {
                                runnable.run();
                            }
                        } finally {
                            // This is done in finally so the flag is cleared and leftover tasks
                            // are resubmitted even when a task throws. Each pass runs one task and
                            // re-posts itself, so a queue of three tasks takes three executor
                            // submissions.
                            serialExecutor.running.set(false);
                            if (!serialExecutor.queue.isEmpty()) {
                                serialExecutor.executor.execute(new DispatchRunnable(serialExecutor, 4));
                            }
                        }
                    }
                    return;
                }
            case 11:
                ((io.flutter.plugin.platform.i_2) target).g(false);
                return;
            case 10:
                ((UpdateTask) target).update();
                return;
            case 5:
                ((DeferredCall) target).call();
                return;
            case 1:
                ((PendingTask) target).execute();
                return;
            case 2:
                {
                    EventCollector collector = (EventCollector) target;
                    collector.sendEvent(collector.currentEventTime(), 1028, new EventCallback(28));
                    collector.listeners.release();
                    return;
                }
            case 7:
                ProcessLifecycleOwner owner = (ProcessLifecycleOwner) target;
                // When no activity is resumed, pauseSent is set and ON_PAUSE is sent. ON_STOP
                // follows only when none is started either, after which stopSent is set.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true;
                    owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    owner.stopSent = true;
                    return;
                }
                return;
            default:
                return;
            // Label order does not matter in a switch, so kind 0 is still reached even though it
            // follows default. It is the job KeyboardFocusListener posts to re-request keyboard
            // focus.
            case 0:
                ((FloatingNumberService) target).requestKeyboardFocus("refocus");
                return;
        }
    }
}
