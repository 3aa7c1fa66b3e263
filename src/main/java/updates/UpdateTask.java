/*
 * A single no-argument task that DispatchRunnable kind 10 runs through update().
 */
package updates;

public interface UpdateTask {
    void update();
}
