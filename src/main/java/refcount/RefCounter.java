/*
 * Mutable count plus a callback that a DispatchRunnable of kind 12 fires when its decrement
 * reaches zero.
 */
package refcount;

public final class RefCounter {
    public interface Callback {
        void onZero();
    }

    public int count;
    public final Callback callback;

    public RefCounter(int count, Callback callback) {
        this.count = count;
        this.callback = callback;
    }
}
