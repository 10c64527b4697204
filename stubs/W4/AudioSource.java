// Stand-in for the streaming library (not its code): what a stream takes as its audio source.
package W4;

public abstract class AudioSource {
}
