// Stand-in for the streaming library (not its code): the stream client's retry setting.
package T4;

public class StreamClient {
    int retries;

    /** A failed connect is tried this many more times before it is reported. */
    public void b(int retries) {
        this.retries = retries;
    }
}
