// Stand-in for the streaming library (not its code): the GL interface of a stream. It holds the
// encoder size and the filter drawn over the video.
package T4;

import android.graphics.Point;
import android.graphics.SurfaceTexture;

import K4.c_2;

public class GlInterface {
    final Point encoderSize = new Point();
    public c_2 filter;
    public SurfaceTexture filterSurface;
    public boolean videoPaused;
    private boolean flag;

    /** Keeps the filter and hands it a SurfaceTexture of the encoder's size to draw into. */
    public void setFilter(c_2 filter) {
        this.filter = filter;
        if (filter != null) {
            filterSurface = new SurfaceTexture(0);
            filterSurface.setDefaultBufferSize(encoderSize.x, encoderSize.y);
            filter.attach(filterSurface);
        }
    }

    /** Drops the filter. */
    public void a() {
        filter = null;
        filterSurface = null;
    }

    public Point getEncoderSize() {
        return new Point(encoderSize);
    }

    public void u() {
        videoPaused = true;
    }

    public void G() {
        videoPaused = false;
    }

    public void y(boolean flag) {
        this.flag = flag;
    }
}
