/*
 * Shared fixtures for the Robolectric tests: a ready-made plain link, matching base64 and hex key
 * forms, an import-link builder, and polling helpers. key and hex pair up, so key(b) as decoded by
 * the app appears as hex(b) in the UAPI output. text() and the waits run the main looper before
 * every read, so work the app posted shows up.
 */
package com.belledor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.BooleanSupplier;

/** Links the tests hand to the app, and waits on its screen. */
final class TestSupport {
    static final String VK = "https://vk.com/call/join/abc";
    static final String SERVER = "vpn.example.com:51820";
    /** A plain link: keys in base64 with '+' and '/', one DNS entry that is no IP address. */
    static final String LINK = "vkturnproxy://" + SERVER + "?vk=" + enc(VK)
            + "&address=10.8.0.2%2F24&dns=1.1.1.1,dns.example&key=" + key(0xfb) + "&peer_key=" + key(0xf8);

    private TestSupport() {}

    /**
     * Returns 32 bytes of b in padded standard base64, 44 characters long. For example, key(0xfb)
     * is "+/v7" ten times followed by "+/s=", so the key carries an unescaped '+' in the query.
     */
    static String key(int b) {
        byte[] k = new byte[32];
        Arrays.fill(k, (byte) b);
        return Base64.getEncoder().encodeToString(k);
    }

    /**
     * Returns the same 32 bytes as 64 lowercase hex digits, the form buildUAPI writes, e.g.
     * hex(0xfb) is "fb" 32 times.
     */
    static String hex(int b) {
        return String.format("%02x", b).repeat(32);
    }

    /**
     * Form-encodes a value for the query, e.g. ':' and '/' in the VK link become %3A and %2F.
     */
    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Padding is dropped, so the tests also cover data without trailing '='.
     */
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

    /**
     * Checks the condition every 50 ms, up to seconds × 20 times (10 s gives 200 checks). If it is
     * still false at the end, the test fails with the message what.
     */
    static void await(String what, int seconds, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** Waits until the status title reads {@code title}; returns the status text. */
    static String awaitTitle(MainActivity a, String title, int seconds) throws InterruptedException {
        await("status «" + title + "»", seconds, () -> title.equals(text(a, R.id.statusTitle)));
        return text(a, R.id.statusText);
    }
}
