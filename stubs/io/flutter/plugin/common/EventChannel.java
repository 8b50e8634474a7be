// Stand-in for Flutter's io.flutter.plugin.common.EventChannel: registers its stream handler by name
// on the in-process BinaryMessenger; the listener hands in the EventSink.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Lacks Flutter's error(code, message, details).
     */
    public interface EventSink {
        void success(Object event);

        void endOfStream();
    }
}
