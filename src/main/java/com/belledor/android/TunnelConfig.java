package com.belledor.android;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Конфиг туннеля из ссылки подключения.
 *
 *   vkturnproxy://HOST:PORT?vk=…&address=…&dns=…&key=…&peer_key=…&psk=…&wrap=a
 *   vkturnproxy://import?data=BASE64(JSON с теми же ключами и «peer»)
 */
public final class TunnelConfig {

    private static final String SCHEME = "vkturnproxy://";

    public final String peerAddress;
    public final String vkLink;
    public final String tunnelAddress;
    public final String dnsServers;
    public final boolean useWrapA;

    private final String privateKey;
    private final String peerPublicKey;
    private final String presharedKey;

    /**
     * Every field is trimmed and defaults to the empty string when its key is missing, so no field
     * is ever null. Wrap is on for "a" in any case, e.g. "A", and off for everything else.
     */
    private TunnelConfig(JSONObject o) {
        peerAddress = o.optString("peer", "").trim();
        vkLink = o.optString("vk", "").trim();
        tunnelAddress = o.optString("address", "").trim();
        dnsServers = o.optString("dns", "").trim();
        useWrapA = "a".equalsIgnoreCase(o.optString("wrap", "").trim());
        privateKey = o.optString("key", "").trim();
        peerPublicKey = o.optString("peer_key", "").trim();
        presharedKey = o.optString("psk", "").trim();
        // Checked after all fields are read and for both link forms, so a link without a vk value
        // never yields a config.
        if (vkLink.isEmpty()) throw new IllegalArgumentException("в ссылке нет ссылки на звонок VK");
    }

    public static TunnelConfig fromLink(String link) throws JSONException {
        String s = link == null ? "" : link.trim();
        // A null link is treated as empty, so it fails here with IllegalArgumentException like any
        // other foreign text.
        if (!s.startsWith(SCHEME)) throw new IllegalArgumentException("не ссылка vkturnproxy://");
        s = s.substring(SCHEME.length());
        // Everything after '#' is dropped before the query is looked for, so a fragment never ends
        // up in the last value.
        int hash = s.indexOf('#');
        if (hash >= 0) s = s.substring(0, hash);
        int q = s.indexOf('?');
        String authority = q >= 0 ? s.substring(0, q) : s;
        // Only the part before the first '/' of the authority is kept, e.g. "host:1/x?vk=…" gives
        // the peer "host:1".
        int slash = authority.indexOf('/');
        if (slash >= 0) authority = authority.substring(0, slash);

        // Значения в query percent-кодированы; «+» остаётся «+» (он есть в base64-ключах)
        JSONObject o = new JSONObject();
        if (q >= 0) {
            // Pairs without '=' or with an empty name (eq ≤ 0) are skipped, and a repeated name
            // keeps its last value. The split is on the first '=', so base64 padding survives:
            // "key=+/v7…+/s=" gives the value "+/v7…+/s=".
            for (String pair : s.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) o.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        // In the import form the query's other keys are ignored and every field comes from the
        // decoded JSON. Bad base64 makes Base64.decode throw IllegalArgumentException, and text
        // that is not a JSON object throws JSONException. An "import" authority without data falls
        // through and becomes the peer.
        if ("import".equals(authority) && o.has("data")) {
            byte[] raw = Base64.decode(o.getString("data"), Base64.DEFAULT);
            return new TunnelConfig(new JSONObject(new String(raw, StandardCharsets.UTF_8)));
        }
        // In the plain form the host part overrides any "peer" pair given in the query.
        o.put("peer", authority);
        return new TunnelConfig(o);
    }

    private static String decode(String v) {
        try {
            return URLDecoder.decode(v.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The Java platform must support UTF-8, so this exception is not expected in practice.
            throw new IllegalStateException(e);
        }
    }

    /** Конфиг для Native.start: сервер, ссылка на звонок VK и режим WRAP-A. */
    public String buildProxyConfig() throws JSONException {
        return new JSONObject()
                .put("peer", peerAddress)
                .put("vk", vkLink)
                .put("wrap_a", useWrapA)
                .toString();
    }

    /** UAPI WireGuard: ключи в hex; строки нет, если ключа нет в ссылке. */
    public String buildUAPI() {
        StringBuilder sb = new StringBuilder();
        keyLine(sb, "private_key", privateKey);
        keyLine(sb, "public_key", peerPublicKey);
        keyLine(sb, "preshared_key", presharedKey);
        // This line is written even when no key line is, so the result is never empty.
        sb.append("allowed_ip=0.0.0.0/0\n");
        return sb.toString();
    }

    private static void keyLine(StringBuilder sb, String name, String base64) {
        if (base64.isEmpty()) return;
        sb.append(name).append('=');
        for (byte b : Base64.decode(base64, Base64.DEFAULT)) {
            // Masking with 0xF after the shift keeps negative bytes in range. For example, 0xfb is
            // the byte -5: (-5 >> 4) & 0xF = 15 and -5 & 0xF = 11, which gives "fb". forDigit
            // yields lowercase digits.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        sb.append('\n');
    }
}
