/*
 * A single no-argument callback that DispatchRunnable kind 5 runs through call().
 */
package calls;

public interface DeferredCall {
    void call();
}
