package events;

/** Sends events and holds listeners; whoever builds it supplies the clock and the sending. */
public abstract class EventCollector {
    public interface Listeners {
        void release();
    }

    public final Listeners listeners;

    protected EventCollector(Listeners listeners) {
        this.listeners = listeners;
    }

    public abstract long currentEventTime();

    public abstract void sendEvent(long time, int type, EventCallback callback);
}
