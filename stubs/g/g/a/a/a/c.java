/* Stand-in for the speech recogniser (not served; names as the app calls them): its listener. */
package g.g.a.a.a;

public interface c {
    /** The task, its JSON answer (null on failure) and the failure. */
    void a(b task, String result, Exception e);
}
