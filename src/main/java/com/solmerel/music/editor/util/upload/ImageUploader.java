/*
 * One shared OkHttpClient sends each file as a multipart form part named "file" to base_url plus
 * "api/upload". The JSON answer must carry code 200 and the stored file's URL in obj; any other
 * code becomes an IOException carrying msg. The single-path upload reports either a URL or a
 * failure. The list upload sends the paths one after another on a single thread and reports all
 * URLs in input order, or null once any file fails. Results already gathered are discarded in that
 * case.
 */
package com.solmerel.music.editor.util.upload;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solmerel.music.editor.App;
import com.solmerel.music.editor.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Uploads files to the backend's upload endpoint; answers on the main thread. */
public class ImageUploader {
    private static final ImageUploader INSTANCE = new ImageUploader();
    private final OkHttpClient client = new OkHttpClient();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static ImageUploader getInstance() {
        return INSTANCE;
    }

    /** The URL the backend answers for the stored file. */
    private String uploadOne(String path) throws IOException {
        File file = new File(path);
        // Every file is sent as application/octet-stream, whatever it contains.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(file, MediaType.parse("application/octet-stream")))
                .build();
        Request request = new Request.Builder()
                .url(App.getContext().getString(R.string.base_url) + "api/upload").post(body).build();
        try (Response response = client.newCall(request).execute()) {
            // A null body, non-JSON text or a missing field throws a runtime exception here; the
            // catch in both upload methods turns these into failure as well.
            JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
            if (json.get("code").getAsInt() != 200) {
                throw new IOException(json.get("msg").getAsString());
            }
            return json.get("obj").getAsString();
        }
    }

    public void upload(String path, UploadCallback callback) {
        new Thread(() -> {
            try {
                String url = uploadOne(path);
                main.post(() -> callback.onSuccess(url));
            } catch (Exception e) {
                main.post(callback::onFailure);
            }
        }).start();
    }

    public void upload(List<String> paths, UploadCallback2<List<String>> callback) {
        new Thread(() -> {
            List<String> urls = new ArrayList<>();
            try {
                for (String path : paths) {
                    urls.add(uploadOne(path));
                }
                main.post(() -> callback.onUploaded(urls));
            } catch (Exception e) {
                main.post(() -> callback.onUploaded(null));
            }
        }).start();
    }
}
