// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: an in-process messenger. Channels
// register their handlers here by name; the host side (start, tests) plays the Dart app through
// invokeMethod, listen and cancel. Nothing is encoded: arguments and results stay Java objects.
package io.flutter.plugin.common;

import io.flutter.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class here; Flutter's is an interface of byte-buffer send and setMessageHandler, which this
 * one lacks.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel); else methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel); else streamHandlers.put(channel, handler);
    }

    /**
     * Dart's invokeMethod: a channel without a handler answers notImplemented (MissingPluginException);
     * a RuntimeException of the handler is logged and answered as an error, as the engine does.
     */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        try {
            if (handler == null) result.notImplemented(); else handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            Log.e("MethodChannel#" + channel, "Failed to handle method call", e);
            result.error("error", e.getMessage(), null);
        }
    }

    /** Dart's receiveBroadcastStream().listen: the plug-in's events arrive at sink. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        streamHandler(channel).onListen(arguments, sink);
    }

    /** Cancelling the Dart subscription. */
    public void cancel(String channel, Object arguments) {
        streamHandler(channel).onCancel(arguments);
    }

    private EventChannel.StreamHandler streamHandler(String channel) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) throw new IllegalStateException("No stream handler on " + channel);
        return handler;
    }
}
