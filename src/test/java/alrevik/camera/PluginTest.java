/*
 * Checks plugin behaviour that needs no live stream. It covers the newEncoder reply and the
 * default storage path, preview-texture cleanup, detaching from the activity and then the engine,
 * disposing the connection events before any encoder exists, and forwarding an entry-bridge
 * message to its own channel.
 */
package alrevik.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.flutter.plugin.common.BinaryMessenger;

public class PluginTest extends CameraTestBase {

    @Test
    public void newEncoderAnswersAndStoragePathIsDcim() {
        assertEquals(1, call("newEncoder", Map.of("usePreviewSurfaceTexture", true)).value);
        String path = (String) call("getDefaultStoragePath", null).value;
        assertTrue(path, path.endsWith(File.separator + Environment.DIRECTORY_DCIM + File.separator));

        // A new encoder lets the previous preview texture go.
        newEncoder(true);
        // After two newEncoder calls, only the texture id of the current textureLayout is still
        // registered with the host.
        assertEquals(Set.of(FlutterAlreVikPlugin.textureLayout.getSurfaceTextureId()), host.binding.getTextureRegistry().registered);
    }

    @Test
    public void hostDetachesActivityThenEngine() {
        host.camera.onDetachedFromActivity();
        host.camera.onDetachedFromEngine(host.binding);

        assertNull(FlutterAlreVikPlugin.methodChannel);
        BinaryMessenger.Reply reply = call("getDefaultStoragePath", null);
        // Once the plugin is detached, the host still answers the call, but no handler implements
        // it.
        assertTrue(reply.answered && !reply.implemented);
    }

    @Test
    public void connectionDisposeBeforeAnyEncoderEndsTheEvents() throws ReflectiveOperationException {
        Field plugin = RtmpConnectionEvents.class.getDeclaredField("plugin");
        plugin.setAccessible(true);
        // The field is private and static, so reflection is used to clear it to null.
        // connectionDispose then runs as it would before any encoder had been created.
        plugin.set(null, null);
        assertTrue(call("connectionDispose", null).answered);
        // Exactly one endOfStream event must reach the event channel.
        assertEquals(1, sent(EVENTS, "endOfStream").size());
    }

    @Test
    public void entryBridgeMessageReachesDart() {
        newEncoder(true);
        call("streamSendEntryBridgeMessage", Map.of("message", "hello"));
        assertEquals(List.of("hello"), sent("flutter_bt_encoder/entry_bridge", "onMessage"));
    }
}
