/*
 * Unit tests of TunnelConfig parsing and output, run under Robolectric, which supplies
 * android.util.Base64 and org.json. They check that one server written as a plain link and as
 * import JSON yields the same fields, UAPI text and proxy JSON. They also check that the wrap-A
 * and PSK options take effect, and that unreadable links are refused with the expected exception.
 */
package com.belledor.android;

import static com.belledor.android.TestSupport.*;
import static org.junit.Assert.*;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunnelConfigTest {

    @Test
    public void bothLinkFormsGiveTheSameConfig() throws Exception {
        TunnelConfig plain = TunnelConfig.fromLink(LINK);
        // The extra "name" key has no matching field and is ignored.
        String json = "{\"peer\":\"" + SERVER + "\",\"vk\":\"" + VK + "\",\"address\":\"10.8.0.2/24\","
                + "\"dns\":\"1.1.1.1,dns.example\",\"key\":\"" + key(0xfb) + "\",\"peer_key\":\"" + key(0xf8) + "\",\"name\":\"Дом\"}";
        String imported = importLink(json);
        // This base64 holds a '+', so the import path shows that '+' survives query decoding.
        assertTrue("import data with a '+'", imported.contains("+"));
        TunnelConfig fromImport = TunnelConfig.fromLink(imported);

        for (TunnelConfig c : new TunnelConfig[]{plain, fromImport}) {
            assertEquals(SERVER, c.peerAddress);
            assertEquals(VK, c.vkLink);
            assertEquals("10.8.0.2/24", c.tunnelAddress);
            assertEquals("1.1.1.1,dns.example", c.dnsServers);
            assertFalse(c.useWrapA);
            // Neither link has a psk, so the UAPI has no preshared_key line.
            assertEquals("private_key=" + hex(0xfb) + "\npublic_key=" + hex(0xf8) + "\nallowed_ip=0.0.0.0/0\n",
                    c.buildUAPI());
        }
        assertEquals(plain.buildProxyConfig(), fromImport.buildProxyConfig());
        assertTrue(plain.buildProxyConfig().contains("\"wrap_a\":false"));
    }

    @Test
    public void wrapALinkWithoutKeysGivesNoKeyLinesAndPskIsHex() throws Exception {
        // A bracketed IPv6 host with its port stays as typed, since only '/', '?' and '#' end the
        // host part.
        TunnelConfig wrap = TunnelConfig.fromLink("vkturnproxy://[2001:db8::1]:443?vk=" + enc(VK) + "&wrap=a");
        assertEquals("[2001:db8::1]:443", wrap.peerAddress);
        assertTrue(wrap.useWrapA);
        assertEquals("", wrap.tunnelAddress);
        assertEquals("", wrap.dnsServers);
        // Without keys in the link only the allowed_ip line remains.
        assertEquals("allowed_ip=0.0.0.0/0\n", wrap.buildUAPI());

        TunnelConfig psk = TunnelConfig.fromLink(LINK + "&psk=" + key(0x3e));
        // The PSK line falls between public_key and allowed_ip, hence the newline on both sides.
        assertTrue(psk.buildUAPI().contains("\npreshared_key=" + hex(0x3e) + "\n"));
    }

    @Test
    public void refusesLinksItCannotRead() {
        assertThrows(IllegalArgumentException.class, () -> TunnelConfig.fromLink("https://example.com/?vk=" + enc(VK)));
        // Valid base64 whose JSON is an array rather than an object.
        assertThrows(JSONException.class, () -> TunnelConfig.fromLink(importLink("[1,2]")));
        // Data that is not valid base64.
        assertThrows(IllegalArgumentException.class, () -> TunnelConfig.fromLink("vkturnproxy://import?data=a"));
        // A plain link with no vk pair, refused by the constructor.
        assertThrows(IllegalArgumentException.class, () -> TunnelConfig.fromLink("vkturnproxy://" + SERVER + "?address=10.8.0.2%2F32"));
    }
}
