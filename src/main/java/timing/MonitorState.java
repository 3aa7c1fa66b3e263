/*
 * Records whether the idle monitor has timed out; it starts false.
 */
package timing;

public final class MonitorState {
    public boolean timedOut = false;
}
