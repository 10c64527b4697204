// Stand-in for the Flutter host (not Flutter's code): hands out SurfaceTextures with ids, as the
// engine does for Texture widgets, and keeps the ids registered until they are released.
package io.flutter.view;

import android.graphics.SurfaceTexture;

import java.util.HashSet;
import java.util.Set;

public class TextureRegistry {
    private long nextId = 0;
    /** The ids of the textures handed out and not yet released. */
    public final Set<Long> registered = new HashSet<>();

    public SurfaceTextureEntry createSurfaceTexture() {
        registered.add(nextId);
        // Flutter detaches the new SurfaceTexture from its GL context before handing it out; this
        // stub does not.
        return new SurfaceTextureEntry(nextId++, new SurfaceTexture(0));
    }

    public class SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture surfaceTexture;

        SurfaceTextureEntry(long id, SurfaceTexture surfaceTexture) {
            this.id = id;
            this.surfaceTexture = surfaceTexture;
        }

        public long id() {
            return id;
        }

        public SurfaceTexture surfaceTexture() {
            return surfaceTexture;
        }

        public void release() {
            surfaceTexture.release();
            registered.remove(id);
        }
    }
}
