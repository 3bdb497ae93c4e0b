/*
 * Stand-in for the audio converter (not served; names as the app calls them): converts a file to
 * the asked format with Debian's ffmpeg, off the main thread.
 */
package d;

public final class b {
    public enum c { MP3, WAV, AAC, M4A, FLAC }

    public static void a(String input, String output, c format, d.c callback) {
        new Thread(() -> {
            try {
                Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", input, "-vn",
                        "-f", format == c.M4A ? "mp4" : format.name().toLowerCase(), output)
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                if (p.waitFor() == 0) {
                    callback.b(1f);
                    callback.onSuccess();
                } else {
                    callback.a();
                }
            } catch (Exception e) {
                callback.a();
            }
        }).start();
    }
}
