// Stand-in for Flutter's embedding: the executor hands on the messenger between the two sides.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * This executor takes no arguments here, whereas Flutter's needs FlutterJNI and an AssetManager.
 */
public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
