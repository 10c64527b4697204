/*
 * Handles RTMP connection callbacks through the g_2 interface and turns them into messages for
 * Dart. It also serves the connection-related methods of the main plugin channel. Status codes go
 * out as maps with type RtmpConnectionHandler and a data map holding one code, sent through
 * FlutterAlreVikPlugin.eventSink. Bitrate changes go out as onRtmpStreamBitRateUpdated calls on
 * the main method channel. Every message is posted to the main looper before it is sent. The
 * constructor publishes itself as the static instance, which CameraNativeViewRtmp passes in when
 * it builds StreamSession.rtmpCamera2.
 */
package alrevik.camera;

import C4.g_2;

import V4.b_2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class RtmpConnectionEvents implements g_2 {

    public static RtmpConnectionEvents instance;
    public static String connectClosedCode = "NetConnection.Connect.Closed";
    public static String connectSuccessCode = "NetConnection.Connect.Success";
    public static String publishStartCode = "NetStream.Publish.Start";
    public static String publishDisconnectCode = "NetStream.Publish.Disconnect";
    public static String authSuccessCode = "NetStream.Publish.AuthSuccess";
    public static String authErrorCode = "NetStream.Publish.AuthError";
    /**
     * Starts true. a sets it false and g sets it true again, and h drops readings while it is
     * false.
     */
    boolean connected = true;
    /**
     * Kept static so the choice made through streamSetUseFilePriorityBitRate lasts across
     * instances. While it is true, g sets minBitrate at once, and when recordMethod is 2, adapted
     * values below minBitrate are raised to it.
     */
    static boolean useFilePriorityBitRate = true;
    private b_2 bitrateAdapter;
    /**
     * Kept static so the static handleConnectionMethod can reach it. Each new instance overwrites
     * it.
     */
    private static FlutterAlreVikPlugin plugin;
    private Handler mainHandler;

    public RtmpConnectionEvents(FlutterAlreVikPlugin plugin) {
        this.plugin = plugin;
        this.instance = this;
        // Flutter channel calls must run on the main thread, so every message to Dart is posted
        // through this handler instead of being sent from the callback's own thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static boolean handleConnectionMethod(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "connectionConnect":
                // When command is missing, publishStream is skipped, yet the call still replies
                // success.
                String command = call.argument("command");
                if (command != null) {
                    StreamSession.publishStream(command);
                }
                result.success(null);
                return true;
            case "streamSetUseFilePriorityBitRate":
                Boolean value = call.argument("value");
                // A missing value becomes true inside setUseFilePriorityBitRate.
                setUseFilePriorityBitRate(value);
                result.success(null);
                return true;
            case "connectionDispose":
                // Ends the Dart event stream through endOfStream and then calls plugin.resetState.
                if (plugin.eventSink != null)
                    plugin.eventSink.endOfStream();
                if (plugin != null)
                    plugin.resetState();
                result.success(null);
                return true;
            case "connectionClose":
                // Teardown is left to StreamSession.reset, and this object keeps its state.
                StreamSession.reset();
                result.success(null);
                return true;
            default:
                // Returning false lets FlutterAlreVikPlugin fall through to its own switch.
                return false;
        }
    }

    public static void setUseFilePriorityBitRate(Boolean value) {
        if (value == null) {
            value = true;
        }

        System.out.println("setUseFilePriorityBitRate() value = " + value);
        RtmpConnectionEvents.useFilePriorityBitRate = value;
    }

    @Override
    public void f() {
        // Posts authSuccessCode to Dart. e below sends authErrorCode the same way.
        Log.d("RtmpConnection", "RTMP Auth success");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> recv = new HashMap<>();
                recv.put("type", "RtmpConnectionHandler");
                recv.put("data", new HashMap<String, String>() {{
                    put("code", authSuccessCode);
                }});
                plugin.eventSink.success(recv);
            }
        });
    }

    @Override
    public void e() {
        Log.d("RtmpConnection", "RTMP Auth error");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> recv = new HashMap<>();
                recv.put("type", "RtmpConnectionHandler");
                recv.put("data", new HashMap<String, String>() {{
                    put("code", authErrorCode);
                }});
                plugin.eventSink.success(recv);
            }
        });
    }

    @Override
    public void g() {
        Log.d("RtmpConnection", "RTMP Connection success");
        connected = true;
        // Each g call builds a new adapter that replaces the previous one, and h feeds readings to
        // whichever adapter is current.
        bitrateAdapter = new b_2(new b_2.a_2() {

            @Override
            public void a(int bitrate) {
                // Three cases are checked in order. With recordMethod 2 and file priority on, any
                // value below minBitrate is raised to minBitrate. With recordMethod 2 and file
                // priority off, any value below fallbackBitrate is raised to fallbackBitrate.
                // Otherwise the adapted value is applied as it is. For example, with minBitrate
                // 2000000 and an adapted 1500000, 2000000 is applied and reported.
                if (StreamSession.recordMethod == 2 &&
                        useFilePriorityBitRate && bitrate < StreamSession.minBitrate) {
                    // genericStream wins when both streams are set, and rtmpCamera2 is used only
                    // when genericStream is null. When both are null nothing is applied, but Dart
                    // is still told the value.
                    if (StreamSession.genericStream != null) {
                        StreamSession.genericStream.H(StreamSession.minBitrate);
                    } else if (StreamSession.rtmpCamera2 != null) {
                        StreamSession.rtmpCamera2.A(StreamSession.minBitrate);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, Object> recv = new HashMap<>();
                            recv.put("streamBitRate", StreamSession.minBitrate);
                            if (FlutterAlreVikPlugin.methodChannel != null) {
                                // This check covers the time after releaseResources has set the
                                // main channel to null.
                                FlutterAlreVikPlugin.methodChannel.invokeMethod("onRtmpStreamBitRateUpdated", recv);
                            }
                        }
                    });
                } else {
                    if (StreamSession.recordMethod == 2 &&
                            !useFilePriorityBitRate && bitrate < StreamSession.fallbackBitrate) {
                        System.out.println("onBitrateAdapted !useFilePriorityBitRate, recordMethod == 2, bitrate = " + bitrate);
                        if (StreamSession.genericStream != null) {
                            StreamSession.genericStream.H(StreamSession.fallbackBitrate);
                        } else if (StreamSession.rtmpCamera2 != null) {
                            StreamSession.rtmpCamera2.A(StreamSession.fallbackBitrate);
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, Object> recv = new HashMap<>();
                                recv.put("streamBitRate", StreamSession.fallbackBitrate);
                                if (FlutterAlreVikPlugin.methodChannel != null) {
                                    FlutterAlreVikPlugin.methodChannel.invokeMethod("onRtmpStreamBitRateUpdated", recv);
                                }
                            }
                        });
                    } else {
                        System.out.println("onBitrateAdapted, bitrate = " + bitrate);
                        if (StreamSession.genericStream != null) {
                            StreamSession.genericStream.H(bitrate);
                        } else if (StreamSession.rtmpCamera2 != null) {
                            StreamSession.rtmpCamera2.A(bitrate);
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, Object> recv = new HashMap<>();
                                recv.put("streamBitRate", bitrate);
                                if (FlutterAlreVikPlugin.methodChannel != null) {
                                    FlutterAlreVikPlugin.methodChannel.invokeMethod("onRtmpStreamBitRateUpdated", recv);
                                }
                            }
                        });
                    }
                }
            }
        });
        if (StreamSession.genericStream != null) {
            // The adapter starts from StreamSession.bitrate for genericStream, or otherwise from
            // rtmpCamera2.g(). With neither stream set, d is not called.
            bitrateAdapter.d(StreamSession.bitrate);
        } else if (StreamSession.rtmpCamera2 != null) {
            bitrateAdapter.d(StreamSession.rtmpCamera2.g());
        }
        // With file priority on, the stream is set to minBitrate right away, before any adapted
        // reading arrives.
        if (useFilePriorityBitRate) {
            if (StreamSession.genericStream != null) {
                StreamSession.genericStream.H(StreamSession.minBitrate);
            } else if (StreamSession.rtmpCamera2 != null) {
                StreamSession.rtmpCamera2.A(StreamSession.minBitrate);
            }
        }
        // connectSuccessCode is posted only after the adapter and the starting bitrate are set
        // above.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> recv = new HashMap<>();
                recv.put("type", "RtmpConnectionHandler");
                recv.put("data", new HashMap<String, String>() {{
                    put("code", connectSuccessCode);
                }});
                plugin.eventSink.success(recv);
            }
        });
    }

    @Override
    public void h(long bitrate) {
        // Readings that arrive after a failure, or before the first g has built an adapter, are
        // dropped.
        if (!connected) {
            return;
        }
        if (bitrateAdapter != null) {
            bitrateAdapter.a(bitrate);
        }
    }

    @Override
    public void a(String reason) {
        Log.d("RtmpConnection", "RTMP Connection failed.");
        try {
            // connected is cleared first so that h stops feeding the adapter. The bitrate goes
            // back to StreamSession.bitrate only when s() or n() returns true.
            connected = false;
            if (StreamSession.genericStream != null) {
                if (StreamSession.genericStream.s()) {
                    StreamSession.genericStream.H(StreamSession.bitrate);
                }
            } else if (StreamSession.rtmpCamera2 != null) {
                if (StreamSession.rtmpCamera2.n()) {
                    StreamSession.rtmpCamera2.A(StreamSession.bitrate);
                }
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> recv = new HashMap<>();
                    // StreamSession.bitrate is reported even when neither check above applied it.
                    recv.put("streamBitRate", StreamSession.bitrate);
                    if (FlutterAlreVikPlugin.methodChannel != null) {
                        FlutterAlreVikPlugin.methodChannel.invokeMethod("onRtmpStreamBitRateUpdated", recv);
                    }
                }
            });
        } catch (Exception e) {
            // An exception during the bitrate reset is printed and swallowed, so connectClosedCode
            // below is still sent.
            e.printStackTrace();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> recv = new HashMap<>();
                recv.put("type", "RtmpConnectionHandler");
                recv.put("data", new HashMap<String, String>() {{
                    put("code", connectClosedCode);
                }});
                plugin.eventSink.success(recv);
            }
        });
    }

    @Override
    public void d(String publishName) {
        // publishName is not forwarded, so Dart receives only publishStartCode.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> recv = new HashMap<>();
                recv.put("type", "RtmpConnectionHandler");
                recv.put("data", new HashMap<String, String>() {{
                    put("code", publishStartCode);
                }});
                plugin.eventSink.success(recv);
            }
        });
    }

    @Override
    public void i() {
        // Posts publishDisconnectCode and leaves connected and the adapter unchanged.
        Log.d("RtmpConnection", "RTMP Disconnected");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> recv = new HashMap<>();
                recv.put("type", "RtmpConnectionHandler");
                recv.put("data", new HashMap<String, String>() {{
                    put("code", publishDisconnectCode);
                }});
                plugin.eventSink.success(recv);
            }
        });
    }
}
