// Stand-in for androidx's ProcessLifecycleOwner: the served lifecycle-process keeps these members
// private under other names. k counts started activities and l resumed ones; m and n record that
// ON_PAUSE and ON_STOP were sent; p is a real LifecycleRegistry.
package androidx.lifecycle;

public final class ProcessLifecycleOwner implements LifecycleOwner {
    public int k;
    public int l;
    public boolean m;
    public boolean n;
    public final LifecycleRegistry p = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return p;
    }
}
