/*
 * Immutable holder of one int code, passed to EventCollector.sendEvent as its callback.
 */
package events;

public final class EventCallback {
    public final int code;

    public EventCallback(int code) {
        this.code = code;
    }
}
