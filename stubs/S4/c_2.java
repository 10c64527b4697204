// Stand-in for the streaming library (not its code): the record controller's listener and states.
package S4;

public final class c_2 {
    public interface a_2 {
        void c(b_2 status);
    }

    public enum b_2 {
        RECORDING, PAUSED, RESUMED
    }
}
