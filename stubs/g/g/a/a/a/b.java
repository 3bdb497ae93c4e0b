/*
 * Stand-in for the speech recogniser (not served; names as the app calls them): converts the
 * request's file with Debian's ffmpeg to 16 kHz mono wav and recognises it with Debian's
 * pocketsphinx (en-us model); the listener hears the JSON answer on the main thread.
 */
package g.g.a.a.a;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

public final class b {
    private c listener;

    public b(String appId, String secretId, String secretKey) {
    }

    public void m(c listener) {
        this.listener = listener;
    }

    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException(command[0] + " failed");
        }
        return out;
    }

    public void l(g.g.a.a.a.f.b request) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                File wav = File.createTempFile("asr", ".wav");
                run("ffmpeg", "-y", "-loglevel", "error", "-i", request.path, "-ar", "16000", "-ac", "1", wav.getPath());
                String text = run("pocketsphinx_continuous", "-infile", wav.getPath(), "-logfn", "/dev/null")
                        .trim().replaceAll("\\s*\n\\s*", " ");
                wav.delete();
                JsonObject json = new JsonObject();
                JsonArray results = new JsonArray();
                if (!text.isEmpty()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("text", text);
                    results.add(item);
                }
                json.addProperty("code", text.isEmpty() ? 1 : 0);
                json.addProperty("message", text.isEmpty() ? "未识别到内容" : "success");
                json.add("flash_result", results);
                main.post(() -> listener.a(this, json.toString(), null));
            } catch (Exception e) {
                main.post(() -> listener.a(this, null, e));
            }
        }).start();
    }
}
