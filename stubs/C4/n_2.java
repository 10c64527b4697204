// Stand-in for the streaming library (not its code): the video codecs.
package C4;

public enum n_2 {
    H264, H265
}
