/*
 * Wraps a SurfaceTexture registered with Flutter in a FrameLayout, so frames drawn into it can be
 * shown by a Flutter Texture using getSurfaceTextureId. The entry is created in the constructor
 * from the static texture registry. configureSurfaceTexture sets its buffer size and returns it,
 * and release frees the entry.
 */
package alrevik.camera;

import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import io.flutter.view.TextureRegistry;

/**
 * FrameLayout that owns a Flutter SurfaceTexture entry. FlutterAlreVikPlugin.activity and
 * textureRegistry must already be set when it is constructed.
 */
public class TextureFrameLayout extends FrameLayout {

    private TextureRegistry.SurfaceTextureEntry textureEntry;
    private SurfaceTexture surfaceTexture;

    private boolean flagA = false;
    private boolean flagB = false;

    public TextureFrameLayout(String name) {
        super(FlutterAlreVikPlugin.activity.getApplicationContext());

        this.textureEntry = FlutterAlreVikPlugin.textureRegistry.createSurfaceTexture();
        this.surfaceTexture = textureEntry.surfaceTexture();
    }

    public SurfaceTexture configureSurfaceTexture(int width, int height) {
        this.surfaceTexture.setDefaultBufferSize(width, height);
        return this.surfaceTexture;
    }

    public long getSurfaceTextureId() {
        return this.textureEntry.id();
    }

    public void release() {
        this.textureEntry.release();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes every touch away from the child views and routes it to this
        // layout's own onTouchEvent.
        return true;
    }
}
