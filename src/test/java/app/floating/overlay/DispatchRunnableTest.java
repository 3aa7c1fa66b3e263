/*
 * Checks that DispatchRunnable, built from a target and an int kind, carries out the one behaviour
 * that its kind selects for that target. Each test builds a target, wraps it with a kind number
 * and calls run() directly on the test thread. It then checks the target's own state, the ran list
 * or the Robolectric log.
 */
package app.floating.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import events.EventCallback;
import events.EventCollector;
import executors.SerialExecutor;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.platform.i_2;
import refcount.RefCounter;
import startup.EngineInitTask;
import sync.PendingCounter;
import timing.IdleMonitor;
import timing.MonitorState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DispatchRunnableTest {
    /**
     * Records the order in which callbacks fired. JUnit makes a new instance for each test, so
     * every test starts with this list empty.
     */
    final List<String> ran = new ArrayList<>();

    @Test
    public void handsOnToTheTargetThatItsKindNames() {
        // Kinds 1, 5 and 10 call execute, call and update on their targets, so ran holds the three
        // names in that order.
        new DispatchRunnable((tasks.PendingTask) () -> ran.add("execute"), 1).run();
        new DispatchRunnable((calls.DeferredCall) () -> ran.add("call"), 5).run();
        new DispatchRunnable((updates.UpdateTask) () -> ran.add("update"), 10).run();
        // Kinds 11 and 6 leave ran alone. Their effect shows only in the FlutterEngine log, which
        // must hold exactly two lines, the first reading i_2.g(false).
        new DispatchRunnable(new i_2(), 11).run();
        new DispatchRunnable(new EngineInitTask(new FlutterLoader(new FlutterJNI())), 6).run();
        // An unknown kind, 99, on a plain object must do nothing and must not throw.
        new DispatchRunnable(new Object(), 99).run();
        assertEquals(Arrays.asList("execute", "call", "update"), ran);
        assertEquals(2, ShadowLog.getLogsForTag("FlutterEngine").size());
        assertEquals("i_2.g(false)", ShadowLog.getLogsForTag("FlutterEngine").get(0).msg);
    }

    @Test
    public void sendsTheEventThenReleasesListeners() {
        // The anonymous collector fixes the clock at 42 and records each send as "time type code".
        // It adds "release" when its listeners are released.
        EventCollector collector = new EventCollector(() -> ran.add("release")) {
            @Override
            public long currentEventTime() {
                return 42L;
            }

            @Override
            public void sendEvent(long time, int type, EventCallback callback) {
                ran.add(time + " " + type + " " + callback.code);
            }
        };
        new DispatchRunnable(collector, 2).run();
        // Kind 2 sends one event of type 1028 with callback code 28 at the collector's current
        // time, and only after that releases the listeners.
        assertEquals(Arrays.asList("42 1028 28", "release"), ran);
    }

    @Test
    public void idleMonitorTimesOutAtFiveMinutes() {
        IdleMonitor.Host host = new IdleMonitor.Host();
        host.state = new MonitorState();
        IdleMonitor monitor = new IdleMonitor(host);
        // One millisecond under the 300000 ms limit leaves timedOut false. At exactly 300000, kind
        // 3 sets timedOut and resets idleMillis to 0.
        monitor.idleMillis = 299999;
        new DispatchRunnable(monitor, 3).run();
        assertFalse(((MonitorState) host.state).timedOut);
        monitor.idleMillis = 300000;
        new DispatchRunnable(monitor, 3).run();
        assertTrue(((MonitorState) host.state).timedOut);
        assertEquals(0, monitor.idleMillis);
    }

    @Test
    public void serialDrainRunsOneTaskPerPassEvenWhenItThrows() {
        List<Runnable> scheduled = new ArrayList<>();
        // The executor only collects the runnables submitted to it, so the test can run each drain
        // pass by hand.
        SerialExecutor serial = new SerialExecutor(scheduled::add);
        // The first queued task throws. The drain must let the exception escape, yet still clear
        // running and schedule exactly one further pass.
        serial.queue.add(() -> { throw new IllegalStateException("task"); });
        serial.queue.add(() -> ran.add("second"));
        assertThrows(IllegalStateException.class, () -> new DispatchRunnable(serial, 4).run());
        assertFalse(serial.running.get());
        assertEquals(1, scheduled.size());

        // Running that pass runs only the second task. With the queue now empty, the pass
        // schedules nothing more.
        scheduled.remove(0).run();
        assertEquals(Arrays.asList("second"), ran);
        assertTrue(scheduled.isEmpty());
    }

    @Test
    public void processOwnerPausesAndStopsOnlyWhenNothingIsResumedOrStarted() {
        ProcessLifecycleOwner owner = new ProcessLifecycleOwner();
        // From RESUMED with one started activity, kind 7 moves only to STARTED and sends no stop.
        // With zero started, it goes on to CREATED and sends both pause and stop.
        owner.registry.setCurrentState(Lifecycle.State.RESUMED);
        owner.startedCounter = 1;
        new DispatchRunnable(owner, 7).run();
        assertEquals(Lifecycle.State.STARTED, owner.registry.getCurrentState());
        assertFalse(owner.stopSent);

        owner.startedCounter = 0;
        new DispatchRunnable(owner, 7).run();
        assertEquals(Lifecycle.State.CREATED, owner.registry.getCurrentState());
        assertTrue(owner.pauseSent && owner.stopSent);
    }

    @Test
    public void pendingCounterCompletesAtZeroAndFailsBelowIt() {
        // With two pending units, the first kind-8 run leaves the counter unfinished. The second
        // reaches zero and completes it with no failure.
        PendingCounter counter = new PendingCounter(2);
        new DispatchRunnable(counter, 8).run();
        assertFalse(counter.finished);
        new DispatchRunnable(counter, 8).run();
        assertTrue(counter.finished);
        assertNull(counter.failure);

        // Starting at zero, a decrement would go below zero. The run therefore records an
        // IllegalStateException in failure instead of finishing or throwing.
        PendingCounter empty = new PendingCounter(0);
        new DispatchRunnable(empty, 8).run();
        assertFalse(empty.finished);
        assertTrue(empty.failure instanceof IllegalStateException);
    }

    @Test
    public void quitsAHandlerThread() throws InterruptedException {
        HandlerThread thread = new HandlerThread("dispatch");
        thread.start();
        // getLooper blocks until the thread has prepared its looper, so kind 9 has a looper to
        // quit. join then waits up to five seconds for the thread to end.
        thread.getLooper();
        new DispatchRunnable(thread, 9).run();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void refCounterCallsBackAtZeroAndThrowsBelowIt() {
        // Starting from a count of 2, the first kind-12 run only decrements and the second reaches
        // zero and calls back once. The third drops to -1 and throws with "-1" as its message.
        RefCounter counter = new RefCounter(2, () -> ran.add("zero"));
        new DispatchRunnable(counter, 12).run();
        assertTrue(ran.isEmpty());
        new DispatchRunnable(counter, 12).run();
        assertEquals(Arrays.asList("zero"), ran);
        IllegalStateException below = assertThrows(IllegalStateException.class,
                () -> new DispatchRunnable(counter, 12).run());
        assertEquals("-1", below.getMessage());
    }
}
