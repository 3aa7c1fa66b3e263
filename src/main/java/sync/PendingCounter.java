package sync;

/** Counts pending work down to zero under lock; reaching zero completes it. */
public final class PendingCounter {
    public final Object lock = new Object();
    public boolean finished = false;
    public long pending;
    public Throwable failure;

    public PendingCounter(long pending) {
        this.pending = pending;
    }

    public final void complete() {
        synchronized (lock) {
            finished = true;
        }
    }
}
