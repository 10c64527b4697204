// Stand-in for the streaming library (not its code): what a stream tells its connection listener.
package C4;

public interface g_2 {
    /** The connection failed. */
    void a(String reason);

    /** Publishing to the url has started. */
    void d(String url);

    void e();

    void f();

    /** Connected. */
    void g();

    /** The bitrate measured on the connection. */
    void h(long bitrate);

    /** Disconnected. */
    void i();
}
