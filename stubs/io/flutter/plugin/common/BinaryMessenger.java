// Stand-in for Flutter's embedding: the pipe between the platform and the Dart side, with no
// codec. The Dart side is played by whoever calls send, listen, cancel and setDartHandler.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    /**
     * Delivers a Dart call to the platform handler set on the channel; what the handler throws
     * goes back as the error "error".
     */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
    }

    /** The Dart side starts listening to the event channel. */
    public void listen(String channel, EventChannel.EventSink sink) {
        // Flutter passes the arguments given to receiveBroadcastStream and cancels an active
        // listen before starting a new one; this stub always passes null and calls onListen again.
        streamHandlers.get(channel).onListen(null, sink);
    }

    /** The Dart side stops listening to the event channel. */
    public void cancel(String channel) {
        streamHandlers.get(channel).onCancel(null);
    }

    /** Sets the Dart side's handler for calls the platform sends on the channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    void invokeDart(String channel, MethodCall call) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler != null) {
            // invokeMethod without a callback asks for no answer.
            handler.onMethodCall(call, null);
        }
    }
}
