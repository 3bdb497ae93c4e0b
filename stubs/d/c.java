/* Stand-in for the audio converter (not served; names as the app calls them): its callbacks. */
package d;

public interface c {
    /** Progress, 0 to 1. */
    void b(float percent);

    void onSuccess();

    /** The conversion failed. */
    void a();
}
