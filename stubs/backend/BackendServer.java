/*
 * Stand-in for the app's backend (not served): a small HTTP server on loopback. It serves the
 * config and VIP prices of stubs/backend/data.json and keeps accounts, feedback and uploaded files
 * in memory. Endpoints: api/queryConfigByKey, api/doRegister, api/dologin, api/queryVipPriceByKey,
 * api/updateVip, api/saveContact, api/upload (multipart field "file"), files/NAME.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BackendServer {
    private static BackendServer running;

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<Map<String, String>> contacts = Collections.synchronizedList(new ArrayList<>());

    private BackendServer(int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the port of a base URL such as http://127.0.0.1:18080/, once. */
    public static synchronized BackendServer start(String baseUrl) throws IOException {
        if (running == null) {
            running = new BackendServer(java.net.URI.create(baseUrl).getPort());
        }
        return running;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static JsonObject answer(int code, String msg, JsonElement obj) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("msg", msg);
        if (obj != null) json.add("obj", obj);
        return json;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] out;
        if (path.startsWith("files/") && files.containsKey(path.substring(6))) {
            out = files.get(path.substring(6));
        } else {
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            JsonObject result;
            if (type != null && type.startsWith("multipart/form-data")) {
                result = upload(ex, body, type);
            } else {
                p.putAll(form(new String(body, StandardCharsets.UTF_8)));
                result = api(path, p);
            }
            out = result.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject api(String path, Map<String, String> p) {
        String username = p.getOrDefault("username", "");
        JsonObject user = accounts.get(username);
        switch (path) {
            case "api/queryConfigByKey": {
                JsonObject config = data.getAsJsonObject("config").getAsJsonObject(p.getOrDefault("key", ""));
                if (config == null) return answer(404, "没有该配置", null);
                JsonObject json = answer(200, "success", config.get("obj"));
                json.add("closeAd", config.get("closeAd"));
                json.add("vacation", config.get("vacation"));
                return json;
            }
            case "api/doRegister": {
                if (user != null) return answer(1, "账号已存在", null);
                user = new JsonObject();
                user.addProperty("username", username);
                user.addProperty("password", p.get("pwd"));
                user.addProperty("nickName", p.getOrDefault("nickName", username));
                user.addProperty("loginType", p.getOrDefault("loginType", "1"));
                user.addProperty("isVip", 0);
                accounts.put(username, user);
                return answer(200, "注册成功", user);
            }
            case "api/dologin":
                if (user == null) return answer(0, "账号不存在", null);
                if (!user.get("password").getAsString().equals(p.get("pwd"))) return answer(0, "密码错误", null);
                return answer(200, "登录成功", user);
            case "api/queryVipPriceByKey":
                return answer(200, "success", data.get("prices"));
            case "api/updateVip":
                if (user == null || !user.get("password").getAsString().equals(p.get("psw"))) {
                    return answer(0, "账号或密码错误", null);
                }
                user.addProperty("isVip", 1);
                user.addProperty("vipType", p.get("vipType"));
                user.addProperty("orderNo", p.get("orderNo"));
                return answer(200, "success", user);
            case "api/saveContact":
                contacts.add(p);
                return answer(200, "success", new JsonArray());
            default:
                return answer(404, "unknown " + path, null);
        }
    }

    /** Keeps the part named "file" and answers the URL it is served under. */
    private JsonObject upload(HttpExchange ex, byte[] body, String type) {
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String b = new String(boundary, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(b))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("name=\"file\"")) continue;
            byte[] content = Arrays.copyOfRange(part.getBytes(StandardCharsets.ISO_8859_1), head + 4, part.length() - 2);
            String name = files.size() + "_" + System.nanoTime();
            files.put(name, content);
            String url = "http://" + ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort() + "/files/" + name;
            return answer(200, "success", new Gson().toJsonTree(url));
        }
        return answer(0, "no file", null);
    }
}
