/*
 * Wraps one FlutterLoader so that a DispatchRunnable of kind 6 can be handed it.
 */
package startup;

import io.flutter.embedding.engine.loader.FlutterLoader;

public final class EngineInitTask {
    public final FlutterLoader loader;

    public EngineInitTask(FlutterLoader loader) {
        this.loader = loader;
    }
}
