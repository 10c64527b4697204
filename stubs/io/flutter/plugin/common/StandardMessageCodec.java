// Stand-in for the Flutter host (not Flutter's code): the codec a platform view factory names.
// Calls cross the stand-in messenger as Java objects, so nothing is encoded.
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
