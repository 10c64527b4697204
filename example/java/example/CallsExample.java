/*
 * Replays a calls file against a FlutterHost whose device has one back camera and Bluetooth
 * switched on. For each line it prints the line, the reply it got and every message the host sent
 * to Dart while it ran. A line becomes either a method call, with its JSON arguments converted by
 * toDart, or a listen on an event channel. The main looper is idled after every line, so posted
 * work and replies settle before the next line runs.
 */
package example;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Plays a calls file as the Dart side would, one call a line: "channel method [JSON arguments]" or
 * "listen eventChannel". Run it with: mvn -q test -Dtest=CallsExample -Dcalls=example/camera.calls
 */
@RunWith(RobolectricTestRunner.class)
public class CallsExample {

    @Test
    public void play() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterHost.addBackCamera(activity);
        FlutterHost.switchOnBluetooth(activity);
        FlutterHost host = new FlutterHost(activity);
        int seen = 0;
        // The path comes from the calls system property. Without -Dcalls, Paths.get receives null
        // and the test fails before any line runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The split keeps at most three words, so JSON arguments may contain spaces: "camera
            // streamSetZoomLevel {"level": 2.5}" gives the channel, the method and the whole JSON
            // text. A blank line trims to "" and splits into one empty word, which the next check
            // skips.
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            if (words[0].equals("listen")) {
                // A listen line must name its channel; a lone "listen" has no second word and
                // throws.
                host.messenger.listen(words[1]);
            } else {
                // Numbers that handlers read as Double, such as fps or bitrate in
                // streamSetResolutionPreset, must be written with a decimal point (30.0), because
                // toDart turns 30 into an Integer.
                BinaryMessenger.Reply reply = host.call(words[0], words[1], words.length > 2 ? toDart(JsonParser.parseString(words[2])) : null);
                System.out.println("  reply: " + (!reply.answered ? "(none yet)" : !reply.implemented ? "not implemented"
                        : reply.errorCode != null ? "error " + reply.errorCode : reply.value));
            }
            // Idling after a listen as well lets the events it triggers reach toDart before they
            // are printed.
            FlutterHost.idle();
            // seen carries over between lines, so each line prints only the messages added since
            // the previous one.
            for (; seen < host.messenger.toDart.size(); seen++) {
                Object[] sent = host.messenger.toDart.get(seen);
                System.out.println("  to Dart on " + sent[0] + ": " + sent[1] + " " + sent[2]);
            }
        }
    }

    /** JSON as Flutter's codec delivers it: integers as Integer, decimals as Double, arrays of numbers as byte[]. */
    static Object toDart(JsonElement json) {
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) json).entrySet()) map.put(entry.getKey(), toDart(entry.getValue()));
            return map;
        }
        if (json.isJsonArray()) {
            JsonArray array = (JsonArray) json;
            byte[] bytes = new byte[array.size()];
            for (int i = 0; i < bytes.length; i++) bytes[i] = array.get(i).getAsByte();
            return bytes;
        }
        if (json.isJsonNull()) return null;
        JsonPrimitive primitive = (JsonPrimitive) json;
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isString()) return primitive.getAsString();
        String number = primitive.getAsString();
        // A number with a dot or an exponent becomes a Double and any other becomes an Integer:
        // 2.5 and 1e3 give Double, 42 gives Integer.
        return number.contains(".") || number.contains("e") || number.contains("E") ? (Object) primitive.getAsDouble() : (Object) primitive.getAsInt();
    }
}
