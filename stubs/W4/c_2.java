// Stand-in for the streaming library (not its code): the audio source that gives no audio.
package W4;

public class c_2 extends AudioSource {
}
