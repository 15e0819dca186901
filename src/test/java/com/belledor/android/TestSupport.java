package com.belledor.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/** Links the tests hand to the app, and waits on its screen. */
final class TestSupport {
    static final String VK = "https://vk.com/call/join/abc";
    static final String SERVER = "vpn.example.com:51820";
    /** A plain link: keys in base64 with '+' and '/', one DNS entry that is no IP address. */
    static final String LINK = "vkturnproxy://" + SERVER + "?vk=" + enc(VK)
            + "&address=10.8.0.2%2F24&dns=1.1.1.1,dns.example&key=" + key(0xfb) + "&peer_key=" + key(0xf8);

    private TestSupport() {}

    static String key(int b) {
        byte[] k = new byte[32];
        Arrays.fill(k, (byte) b);
        return Base64.getEncoder().encodeToString(k);
    }

    static String hex(int b) {
        return String.format("%02x", b).repeat(32);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String importLink(String json) {
        return "vkturnproxy://import?data="
                + Base64.getEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(MainActivity a, int id) {
        idle();
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the status title reads {@code title}; returns the status text. */
    static String awaitTitle(MainActivity a, String title, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            if (title.equals(text(a, R.id.statusTitle))) return text(a, R.id.statusText);
            Thread.sleep(50);
        }
        fail("status never became «" + title + "»: " + text(a, R.id.statusTitle) + " / " + text(a, R.id.statusText));
        return null;
    }
}
