/*
 * Stand-in for RxHttp (not served): a form POST (or a GET) sent with OkHttp on an io thread, its
 * JSON answer parsed with Gson.
 */
package rxhttp.wrapper.param;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class RxHttpFormParam {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final String url;
    private final boolean post;
    private final Map<String, String> params = new LinkedHashMap<>();

    RxHttpFormParam(String url, boolean post) {
        this.url = url;
        this.post = post;
    }

    public RxHttpFormParam add(String key, Object value) {
        params.put(key, String.valueOf(value));
        return this;
    }

    private Request request() {
        if (post) {
            FormBody.Builder body = new FormBody.Builder();
            params.forEach(body::add);
            return new Request.Builder().url(url).post(body.build()).build();
        }
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        params.forEach(builder::addQueryParameter);
        return new Request.Builder().url(builder.build()).build();
    }

    public <T> Observable<T> asClass(Class<T> cls) {
        return Observable.fromCallable(() -> {
            try (Response response = CLIENT.newCall(request()).execute()) {
                if (!response.isSuccessful()) {
                    throw new java.io.IOException("HTTP " + response.code());
                }
                return new Gson().fromJson(response.body().string(), cls);
            }
        }).subscribeOn(Schedulers.io());
    }
}
