// Stand-in for the streaming library (not its code): the camera stream on an OpenGL view. It
// streams and records as the generic stream stand-in does, through one of its own.
package U4;

import java.io.IOException;

import C4.g_2;
import C4.n_2;
import T4.GlInterface;
import V4.d_2;
import Z4.u_2;

public class a_2 extends R4.b_2 {
    private final u_2 view;
    private final T4.c_2 stream;
    private boolean flag;

    public a_2(u_2 view, g_2 listener) {
        super(view.getContext());
        this.view = view;
        this.stream = new T4.c_2(view.getContext(), listener);
    }

    public boolean d() {
        return flag;
    }

    public void e() {
        flag = true;
    }

    public void y(d_2.a_2 fpsListener) {
        stream.G(fpsListener);
    }

    public boolean s(int audioBitrate, int sampleRate, boolean stereo, boolean echoCanceler, boolean noiseSuppressor) {
        return stream.w(sampleRate, stereo, audioBitrate);
    }

    public boolean w(int width, int height, int fps, int bitrate, int keyInterval, int rotation, Integer profile, Integer level) {
        return stream.A(width, height, bitrate, fps, keyInterval, rotation, profile, level);
    }

    /** The video bitrate: the prepared one, then the one set by A. */
    public int g() {
        return stream.videoBitrate;
    }

    public void A(int bitrate) {
        stream.H(bitrate);
    }

    public void B(n_2 codec) {
        stream.I(codec);
    }

    public void O() {
        stream.M(view);
    }

    public void F(int width, int height) {
        stream.previewWidth = width;
        stream.previewHeight = height;
    }

    public void L(String url) {
        stream.P(url);
    }

    public boolean o() {
        return stream.t();
    }

    public void Q() {
        if (stream.t()) {
            stream.T();
        }
    }

    public void J(String path) throws IOException {
        stream.N(path, status -> {
        });
    }

    public boolean n() {
        return stream.s();
    }

    public void P() {
        stream.R();
    }

    public void D(float zoom) {
        stream.q().v(zoom);
    }

    public GlInterface i() {
        return stream.l();
    }
}
