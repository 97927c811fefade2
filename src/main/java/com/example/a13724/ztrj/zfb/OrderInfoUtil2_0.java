/*
 * Builds authorization request parameters. buildAuthInfoMap fills fixed fields plus the caller's
 * ids. buildOrderParam turns the map into a URL-encoded query string. getSign signs the same
 * pairs, unencoded, with an RSA private key. Both string builders sort keys first, so the sent
 * text and the signed text list the pairs in the same order.
 */
package com.example.a13724.ztrj.zfb;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 支付宝授权参数：拼参数串，用商户私钥签名
 */
public class OrderInfoUtil2_0 {

    public static Map<String, String> buildAuthInfoMap(String pid, String appId, String targetId, boolean rsa2) {
        Map<String, String> map = new HashMap<>();
        map.put("apiname", "com.alipay.account.auth");
        map.put("method", "alipay.open.auth.sdk.code.get");
        map.put("app_id", appId);
        map.put("app_name", "mc");
        map.put("biz_type", "openservice");
        map.put("pid", pid);
        map.put("product_id", "APP_FAST_LOGIN");
        map.put("scope", "kuaijie");
        map.put("target_id", targetId);
        map.put("auth_type", "AUTHACCOUNT");
        // The flag chosen here must match the rsa2 passed to getSign, which does not read
        // sign_type from the map.
        map.put("sign_type", rsa2 ? "RSA2" : "RSA");
        return map;
    }

    /** key=value&...，value做URL编码 */
    public static String buildOrderParam(Map<String, String> map) {
        StringBuilder param = new StringBuilder();
        for (String key : sortedKeys(map)) {
            // Example: {b="x y", a="1"} gives a=1&b=x+y, since URLEncoder encodes a space as '+'.
            param.append(param.length() == 0 ? "" : "&").append(key).append('=').append(encode(map.get(key)));
        }
        return param.toString();
    }

    /** 对按key排序的key=value&...签名，返回sign=签名 */
    public static String getSign(Map<String, String> map, String privateKey, boolean rsa2) {
        StringBuilder content = new StringBuilder();
        for (String key : sortedKeys(map)) {
            // Values stay raw here, not URL-encoded, so the signature covers the plain text.
            content.append(content.length() == 0 ? "" : "&").append(key).append('=').append(map.get(key));
        }
        try {
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
            // rsa2 selects SHA-256 instead of SHA-1 with the same RSA key.
            Signature signature = Signature.getInstance(rsa2 ? "SHA256WithRSA" : "SHA1WithRSA");
            signature.initSign(key);
            signature.update(content.toString().getBytes("UTF-8"));
            // The Base64 signature is URL-encoded too, since '+', '/' and '=' can appear in it.
            return "sign=" + encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
        } catch (Exception e) {
            // Any failure, including a bad key, yields an empty sign value rather than an
            // exception.
            return "sign=";
        }
    }

    private static List<String> sortedKeys(Map<String, String> map) {
        List<String> keys = new ArrayList<>(map.keySet());
        // Natural String order, so uppercase keys sort before lowercase ones.
        Collections.sort(keys);
        return keys;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            // UTF-8 is a charset every JVM must support, so the encoded value is what comes back
            // in practice.
            return value;
        }
    }
}
