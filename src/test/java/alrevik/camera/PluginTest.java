package alrevik.camera;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

import example.FlutterHost;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    @Test
    public void newEncoderAnswersAndStoragePathIsDcim() {
        FlutterHost host = new FlutterHost(Robolectric.buildActivity(Activity.class).setup().get());

        assertEquals(1, host.call("flutter_bt_encoder", "newEncoder", Map.of("usePreviewSurfaceTexture", true)).value);
        String path = (String) host.call("flutter_bt_encoder", "getDefaultStoragePath", null).value;
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator, path);
    }
}
