// Stand-in for the streaming library (not its code): the camera video source. Its settings are
// read from and kept within what the back camera in CameraManager reports.
package X4;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;

import L4.f_2;

public class a_2 {
    private final Context context;
    public float zoom = 1f;
    public int exposure = 0;
    private boolean videoStabilization = false;
    private boolean opticalStabilization = false;

    public a_2(Context context) {
        this.context = context;
    }

    /** The ids of the cameras. */
    public String[] l() {
        try {
            return ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    /** The back camera's zoom range. */
    public Range<Float> r() {
        CameraCharacteristics characteristics = f_2.backCamera(context);
        if (characteristics == null) {
            return new Range<>(1f, 1f);
        }
        Range<Float> ratio = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        if (ratio != null) {
            return ratio;
        }
        Float maxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        return new Range<>(1f, maxDigitalZoom == null ? 1f : maxDigitalZoom);
    }

    public void v(float level) {
        zoom = r().clamp(level);
    }

    public void u(int value) {
        CameraCharacteristics characteristics = f_2.backCamera(context);
        Range<Integer> range = characteristics == null ? null : characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        exposure = range == null ? 0 : range.clamp(value);
    }

    public void q() {
        videoStabilization = lists(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON);
    }

    public void o() {
        videoStabilization = false;
    }

    public boolean t() {
        return videoStabilization;
    }

    public void p() {
        opticalStabilization = lists(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON);
    }

    public void n() {
        opticalStabilization = false;
    }

    public boolean s() {
        return opticalStabilization;
    }

    private boolean lists(CameraCharacteristics.Key<int[]> key, int mode) {
        CameraCharacteristics characteristics = f_2.backCamera(context);
        int[] modes = characteristics == null ? null : characteristics.get(key);
        if (modes != null) {
            for (int available : modes) {
                if (available == mode) {
                    return true;
                }
            }
        }
        return false;
    }
}
