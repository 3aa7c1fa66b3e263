/*
 * A single no-argument task that DispatchRunnable kind 1 runs through execute().
 */
package tasks;

public interface PendingTask {
    void execute();
}
