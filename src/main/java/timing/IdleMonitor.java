package timing;

public final class IdleMonitor {
    /** Whoever owns the monitor; its state holds a MonitorState. */
    public static final class Host {
        public Object state;
    }

    public long idleMillis;
    public final Host host;

    public IdleMonitor(Host host) {
        this.host = host;
    }
}
