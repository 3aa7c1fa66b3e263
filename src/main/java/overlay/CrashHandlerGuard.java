package overlay;

/** Set once the kiosk crash handler is installed, so it is installed only once per process. */
public final class CrashHandlerGuard {
    public static boolean installed = false;
}
