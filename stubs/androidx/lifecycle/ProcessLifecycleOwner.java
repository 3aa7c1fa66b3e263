// Stand-in for androidx's ProcessLifecycleOwner: the served lifecycle-process keeps these members
// private. startedCounter counts started activities and resumedCounter resumed ones; pauseSent and
// stopSent record that ON_PAUSE and ON_STOP were sent; registry is a real LifecycleRegistry.
package androidx.lifecycle;

public final class ProcessLifecycleOwner implements LifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent;
    public boolean stopSent;
    public final LifecycleRegistry registry = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }
}
