// Stand-in for the streaming library (not its code): holds the frame-rate callback type.
package V4;

public final class d_2 {
    public interface a_2 {
        void a(int fps);
    }
}
