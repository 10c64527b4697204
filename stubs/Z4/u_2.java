// Stand-in for the streaming library (not its code): the OpenGL view, a plain SurfaceView here.
package Z4;

import android.content.Context;
import android.view.SurfaceView;

public class u_2 extends SurfaceView {
    public u_2(Context context) {
        super(context);
    }
}
