/*
 * Stand-in for RxHttp (not served): builds requests against the base URL that App sets; relative
 * URLs are joined to it.
 */
package rxhttp.wrapper.param;

public final class RxHttp {
    private static String baseUrl = "";

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    private static String resolve(String url) {
        return url.startsWith("http") ? url : baseUrl + url;
    }

    public static RxHttpFormParam postForm(String url) {
        return new RxHttpFormParam(resolve(url), true);
    }

    public static RxHttpFormParam get(String url) {
        return new RxHttpFormParam(resolve(url), false);
    }
}
