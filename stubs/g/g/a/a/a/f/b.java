/* Stand-in for the speech recogniser (not served; names as the app calls them): one request. */
package g.g.a.a.a.f;

public final class b {
    public String path;
    public String format;

    public static b l() {
        return new b();
    }

    /** The file to recognise. */
    public void D(String path) {
        this.path = path;
    }

    /** The file's format, e.g. mp3. */
    public void F(String format) {
        this.format = format;
    }
}
