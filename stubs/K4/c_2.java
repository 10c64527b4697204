// Stand-in for the streaming library (not its code): a filter drawn from a SurfaceTexture that the
// GL interface hands it when the filter is attached.
package K4;

import android.graphics.SurfaceTexture;

public class c_2 {
    private final a_2 callback;

    public c_2(a_2 callback) {
        this.callback = callback;
    }

    /** Called by the GL interface when it attaches this filter. */
    public void attach(SurfaceTexture surfaceTexture) {
        callback.a(surfaceTexture);
    }

    public interface a_2 {
        void a(SurfaceTexture surfaceTexture);
    }
}
