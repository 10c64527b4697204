// Stand-in for the streaming library (not its code): the bitrate adapter. It proposes the measured
// bitrate, capped at the ceiling, to its listener.
package V4;

public class b_2 {
    private final a_2 listener;
    private int max;

    public b_2(a_2 listener) {
        this.listener = listener;
    }

    public void d(int max) {
        this.max = max;
    }

    public void a(long measured) {
        listener.a((int) Math.min(measured, max));
    }

    public interface a_2 {
        void a(int bitrate);
    }
}
