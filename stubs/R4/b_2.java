// Stand-in for the streaming library (not its code): the camera stream base. It reads what the
// back camera in CameraManager offers.
package R4;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import L4.f_2;

public abstract class b_2 {
    protected final Context context;

    protected b_2(Context context) {
        this.context = context;
    }

    /** The back camera's output sizes for a SurfaceTexture. */
    public List<Size> k() {
        CameraCharacteristics characteristics = f_2.backCamera(context);
        StreamConfigurationMap map = characteristics == null ? null : characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
        return sizes == null ? new ArrayList<>() : Arrays.asList(sizes);
    }

    /** The back camera's target fps ranges. */
    public List<Range<Integer>> l() {
        CameraCharacteristics characteristics = f_2.backCamera(context);
        Range<Integer>[] ranges = characteristics == null ? null : characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        return ranges == null ? new ArrayList<>() : Arrays.asList(ranges);
    }
}
