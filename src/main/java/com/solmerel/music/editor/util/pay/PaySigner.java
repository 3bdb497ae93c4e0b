/*
 * Builds an Alipay app-pay order as an ordered parameter map, writes it as a URL-encoded query
 * string and signs the same parameters with an RSA private key. buildOrderParam and getSign should
 * get the same map instance, because the timestamp is fixed once, when buildOrderParamMap runs.
 * The rsa2 flag has to match between buildOrderParamMap and getSign, since it sets both the
 * declared sign_type and the algorithm used to sign.
 */
package com.solmerel.music.editor.util.pay;

import android.util.Base64;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Builds and signs an Alipay app-pay order. */
public class PaySigner {

    public static Map<String, String> buildOrderParamMap(String appId, boolean rsa2, String packageName,
                                                         String totalAmount, String subject, String outTradeNo) {
        // LinkedHashMap keeps insertion order, and the keys are added alphabetically, so
        // buildOrderParam writes them in sorted order too.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("app_id", appId);
        // biz_content is a JSON string built by concatenation, with a 30-minute timeout; the
        // package name goes in as body. For example, an amount of "9.90" appears as
        // "total_amount":"9.90".
        map.put("biz_content", "{\"timeout_express\":\"30m\",\"product_code\":\"QUICK_MSECURITY_PAY\",\"total_amount\":\""
                + totalAmount + "\",\"subject\":\"" + subject + "\",\"body\":\"" + packageName
                + "\",\"out_trade_no\":\"" + outTradeNo + "\"}");
        map.put("charset", "utf-8");
        map.put("method", "alipay.trade.app.pay");
        // RSA2 here pairs with SHA256WithRSA in getSign, and RSA pairs with SHA1WithRSA.
        map.put("sign_type", rsa2 ? "RSA2" : "RSA");
        map.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        map.put("version", "1.0");
        return map;
    }

    /** The parameters as key=value pairs joined by '&', values URL-encoded. */
    public static String buildOrderParam(Map<String, String> map) {
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : map.entrySet()) {
            // URLEncoder's form encoding turns a space into '+' and ':' into %3A, so a time of
            // 12:30:05 is sent as 12%3A30%3A05.
            pairs.add(e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return String.join("&", pairs);
    }

    /**
     * "sign=" and the RSA signature of the sorted, unencoded parameters; a key that cannot sign
     * gives an empty signature, and the order goes on unsigned.
     */
    public static String getSign(Map<String, String> map, String rsaKey, boolean rsa2) {
        List<String> keys = new ArrayList<>(map.keySet());
        // Worked example: keys b holding "x y" and a holding "1" are signed as the text a=1&b=x y.
        // buildOrderParam would send that same map in insertion order with encoded values, as
        // b=x+y&a=1.
        Collections.sort(keys);
        List<String> pairs = new ArrayList<>();
        for (String key : keys) {
            pairs.add(key + "=" + map.get(key));
        }
        String sign = "";
        try {
            // rsaKey is Base64 text of a PKCS#8 private key; a decoding or key error falls into
            // the catch below.
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(rsaKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance(rsa2 ? "SHA256WithRSA" : "SHA1WithRSA");
            signature.initSign(key);
            signature.update(String.join("&", pairs).getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the Base64 on one line, and URL-encoding then turns '+', '/' and '='
            // into %2B, %2F and %3D.
            sign = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "sign=" + URLEncoder.encode(sign, StandardCharsets.UTF_8);
    }
}
