// Stand-in for the streaming library (not its code): the microphone audio source.
package W4;

public class b_2 extends AudioSource {
    public boolean muted;

    public void p() {
        muted = true;
    }

    public void q() {
        muted = false;
    }
}
