// Stand-in for the Flutter host (not Flutter's code): a messenger between the plugin's channels
// and a Dart side played by the host or a test.
package io.flutter.plugin.common;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    /** What the plugin sent to Dart, in order: channel name, method ("event" for a stream event), value. */
    public final List<Object[]> toDart = new ArrayList<>();

    /** As in the engine, what goes to Dart must be sent on the main thread. */
    void sendToDart(Object... message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("sent to Dart off the main thread: " + Thread.currentThread().getName());
        }
        toDart.add(message);
    }

    /** The Dart side calls a method on a channel; the reply holds the plugin's answer. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** The Dart side listens to an event channel. */
    public void listen(String channel) {
        // A channel with no stream handler throws NullPointerException here; in Flutter, Dart gets
        // a MissingPluginException. The listen arguments are always null.
        streamHandlers.get(channel).onListen(null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                sendToDart(channel, "event", event);
            }

            @Override
            public void error(String code, String message, Object details) {
                sendToDart(channel, "error", code);
            }

            @Override
            public void endOfStream() {
                sendToDart(channel, "endOfStream", null);
            }
        });
    }

    /** A method call's answer as the Dart side receives it. */
    public static class Reply implements MethodChannel.Result {
        public boolean answered;
        public boolean implemented = true;
        public Object value;
        public String errorCode;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
        }

        @Override
        public void notImplemented() {
            answered = true;
            implemented = false;
        }
    }
}
