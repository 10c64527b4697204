// Stand-in for the streaming library (not its code): the generic stream. No frames are encoded and
// no RTMP is spoken: a stream is a TCP connection to the url's host and port, a recording is the
// file it creates. It connects on the caller's thread, so the events follow in order.
package T4;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import C4.g_2;
import C4.n_2;
import S4.c_2.a_2;
import S4.c_2.b_2;
import V4.d_2;
import W4.AudioSource;

public class c_2 {
    private final g_2 listener;
    private final StreamClient client = new StreamClient();
    private final GlInterface gl = new GlInterface();
    private d_2.a_2 fpsListener;
    public AudioSource audioSource;
    private X4.a_2 videoSource;
    private n_2 codec = n_2.H264;
    public int videoBitrate;
    /** Where the preview is shown: a SurfaceTexture or a SurfaceView, null when not previewing. */
    public Object previewTarget;
    public int previewWidth;
    public int previewHeight;
    private Socket socket;
    private File recordFile;
    private a_2 recordListener;

    public c_2(Context context, g_2 listener) {
        this.listener = listener;
        this.videoSource = new X4.a_2(context);
    }

    public void G(d_2.a_2 fpsListener) {
        this.fpsListener = fpsListener;
    }

    public StreamClient W() {
        return client;
    }

    public GlInterface l() {
        return gl;
    }

    public void h(AudioSource audioSource) {
        this.audioSource = audioSource;
    }

    public void i(X4.a_2 videoSource) {
        this.videoSource = videoSource;
    }

    public X4.a_2 q() {
        return videoSource;
    }

    public void I(n_2 codec) {
        this.codec = codec;
    }

    /** Prepares the audio; true when the settings are usable. */
    public boolean w(int sampleRate, boolean stereo, int bitrate) {
        return sampleRate > 0 && bitrate > 0;
    }

    /** Prepares the video; true when the settings are usable. */
    public boolean A(int width, int height, int bitrate, int fps, int keyInterval, int rotation, Integer profile, Integer level) {
        if (width <= 0 || height <= 0 || bitrate <= 0 || fps <= 0) {
            return false;
        }
        gl.encoderSize.set(width, height);
        videoBitrate = bitrate;
        return true;
    }

    public void H(int bitrate) {
        videoBitrate = bitrate;
    }

    public void K(SurfaceTexture surfaceTexture, int width, int height) {
        previewTarget = surfaceTexture;
        previewWidth = width;
        previewHeight = height;
    }

    public void M(SurfaceView surfaceView) {
        previewTarget = surfaceView;
    }

    public boolean r() {
        return previewTarget != null;
    }

    public void Q() {
        previewTarget = null;
    }

    public void B() {
        Q();
    }

    /** Streams to the url: publish started, then connected, or the failure after the retries. */
    public void P(String url) {
        listener.d(url);
        URI uri = URI.create(url);
        int port = uri.getPort() == -1 ? 1935 : uri.getPort();
        String reason = null;
        for (int attempt = 0; attempt <= client.retries; attempt++) {
            Socket candidate = new Socket();
            try {
                candidate.connect(new InetSocketAddress(uri.getHost(), port), 5000);
                socket = candidate;
                listener.g();
                return;
            } catch (IOException e) {
                reason = e.getMessage();
            }
        }
        listener.a(reason);
    }

    public boolean t() {
        return socket != null;
    }

    public void T() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
        listener.i();
    }

    /** Records to the file at path, which it creates. */
    public void N(String path, a_2 recordListener) throws IOException {
        File file = new File(path);
        if (!file.createNewFile() && !file.isFile()) {
            throw new IOException("cannot create " + path);
        }
        recordFile = file;
        this.recordListener = recordListener;
        recordListener.c(b_2.RECORDING);
    }

    public boolean s() {
        return recordFile != null;
    }

    public void v() {
        if (s()) {
            recordListener.c(b_2.PAUSED);
        }
    }

    public void D() {
        if (s()) {
            recordListener.c(b_2.RESUMED);
        }
    }

    public void R() {
        recordFile = null;
        recordListener = null;
    }
}
