/*
 * Tests VpnTunnelService together with MainActivity, with the test acting as Android. A tap makes
 * the activity send a service intent, startSent() builds the service from it and starts it, and
 * the test then waits on the status title. Results are read from three places:
 * ShadowVpnServiceBuilder.lastEstablished for the VPN interface, vpn.log in the files directory
 * for the core's calls, and logcat under the BelleDor tag. Every service controller is kept so
 * tearDown can destroy it, and VPN consent is set through ShadowVpnService before each launch.
 */
package com.belledor.android;

import static com.belledor.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import com.belledor.android.stubs.ShadowVpnServiceBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VpnTunnelServiceTest {
    /**
     * The status title shown once the tunnel is up.
     */
    private static final String UP = "Подключено";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every service built, so tearDown destroys them all; the list's size also gives each
     * start a distinct start id.
     */
    private final List<ServiceController<VpnTunnelService>> services = new ArrayList<>();
    private MainActivity activity;

    @After
    public void tearDown() {
        for (ServiceController<VpnTunnelService> s : services) s.destroy();
    }

    /** Opens the app with this saved link, VPN consent given before. */
    private void launchWith(String link) {
        // A null prepare result means consent was given earlier, so connect goes straight to the
        // service.
        ShadowVpnService.setPrepareResult(null);
        app.getSharedPreferences("belledor", Context.MODE_PRIVATE).edit().putString("link", link).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** Android's part: starts the service with the intent that the app sent. */
    private ServiceController<VpnTunnelService> startSent() {
        Intent sent = shadowOf(app).getNextStartedService();
        assertNotNull("no service intent sent", sent);
        ServiceController<VpnTunnelService> s = Robolectric.buildService(VpnTunnelService.class, sent).create();
        services.add(s);
        // The start id is the list size, e.g. the third service built gets id 3.
        return s.startCommand(0, services.size());
    }

    private ServiceController<VpnTunnelService> connect() throws InterruptedException {
        activity.findViewById(R.id.btnConnect).performClick();
        ServiceController<VpnTunnelService> s = startSent();
        // Waits up to 10 s for the connected title.
        awaitTitle(activity, UP, 10);
        return s;
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String coreLog() throws IOException {
        File f = new File(app.getFilesDir(), "vpn.log");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static boolean logged(String part) {
        // True when any message under the BelleDor tag contains part.
        return ShadowLog.getLogsForTag("BelleDor").stream().anyMatch(l -> l.msg.contains(part));
    }

    /** The next byte from the device side of the TUN: -1 once the TUN is closed everywhere. */
    private static int readDevice(ParcelFileDescriptor device) throws Exception {
        // The read runs on another thread with a 5 s limit. A TUN that is still open with no data
        // therefore fails with a timeout instead of hanging, and an IOException gives -2.
        FileInputStream in = new FileInputStream(device.getFileDescriptor());
        return CompletableFuture.supplyAsync(() -> {
            try { return in.read(); } catch (IOException e) { return -2; }
        }).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void connectsAfterConsentAndBuildsTheVpnInterface() throws Exception {
        launchWith(LINK);
        ShadowVpnService.reset(); // a new install: no consent yet
        tap(R.id.btnConnect);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Cleared before the result arrives, so the prepare check that follows reports consent as
        // given.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // Right after consent the activity asks to be exempt from battery optimisation.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(activity).getNextStartedActivity().getAction());
        ServiceController<VpnTunnelService> s = startSent();

        assertEquals("Трафик идёт через VK Calls", awaitTitle(activity, UP, 10));
        assertEquals("Отключить", text(activity, R.id.btnConnect));
        assertTrue(VpnTunnelService.isRunning());
        assertNotNull(shadowOf(s.get()).getLastForegroundNotification());
        ShadowVpnServiceBuilder vpn = ShadowVpnServiceBuilder.lastEstablished;
        // The builder received the link's address but only the DNS entry that is an IP address;
        // the host name is left out.
        assertEquals(List.of("10.8.0.2/24"), vpn.addresses);
        assertEquals(List.of("1.1.1.1"), vpn.dnsServers);
        // With a plain link the MTU is 1280, all IPv4 traffic is routed, and the app's own package
        // is excluded.
        assertEquals(1280, vpn.mtu);
        assertEquals(List.of("0.0.0.0/0"), vpn.routes);
        assertEquals(List.of(app.getPackageName()), vpn.disallowedApplications);
        // The core log records the peer and call link the core was given, plus an attach with a
        // handle.
        assertTrue(coreLog().contains("peer=" + SERVER + " vk=" + VK));
        assertTrue(coreLog().contains("attach: handle="));
    }

    @Test
    public void wrapALinkTakesTheServersProfile() throws Exception {
        // The link has no address, DNS or keys; they come from the profile the server issues.
        launchWith("vkturnproxy://" + SERVER + "?vk=" + enc(VK) + "&wrap=a");
        connect();
        ShadowVpnServiceBuilder vpn = ShadowVpnServiceBuilder.lastEstablished;
        assertEquals(1340, vpn.mtu);
        assertTrue(vpn.addresses.get(0).matches("10\\.66\\.\\d+\\.\\d+/32"));
        assertEquals(List.of("10.66.0.1"), vpn.dnsServers);
        assertTrue(coreLog().contains("profile issued"));
    }

    @Test
    public void connectErrorsGiveTheirMessages() throws Exception {
        launchWith(LINK);
        ShadowVpnService.reset();
        tap(R.id.btnConnect);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Refused consent stops here with its message and starts no service.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Разрешение на VPN не выдано", text(activity, R.id.statusText));
        ShadowVpnService.setPrepareResult(null);

        String keys = "&key=" + key(1) + "&peer_key=" + key(2);
        // Each case pairs a link with the status text it must end on. The links cover a missing
        // peer, a VK link that is not a call, keys without a tunnel address, and an address
        // without keys.
        String[][] cases = {
                {importLink("{\"vk\":\"" + VK + "\",\"address\":\"10.8.0.2/32\"}"), "Ядро не приняло конфиг (-3)"},
                {"vkturnproxy://" + SERVER + "?vk=" + enc("https://vk.com/id1") + "&address=10.8.0.2%2F32" + keys,
                        "VK не дал сессию (-2): not a VK call link: https://vk.com/id1"},
                {"vkturnproxy://" + SERVER + "?vk=" + enc(VK) + keys, "Неизвестен адрес туннеля"},
                {"vkturnproxy://" + SERVER + "?vk=" + enc(VK) + "&address=10.8.0.2%2F32", "Не удалось поднять туннель (-2)"},
        };
        for (String[] c : cases) {
            // Sent straight to the service rather than through the button, so each link is tried
            // without being saved.
            app.startService(new Intent(app, VpnTunnelService.class)
                    .setAction(VpnTunnelService.ACTION_START).putExtra(VpnTunnelService.EXTRA_LINK, c[0]));
            startSent();
            await(c[1], 10, () -> c[1].equals(text(activity, R.id.statusText)));
            assertEquals("Не удалось подключиться", text(activity, R.id.statusTitle));
            assertFalse(VpnTunnelService.isRunning());
        }
        // The last case's UAPI has no key lines, and the core's complaint about that reaches
        // logcat.
        assertTrue("core log tail", logged("· [core stand-in] attach: UAPI lacks"));

        tap(R.id.btnDelete);
        tap(R.id.btnConnect);
        // With the link deleted, connect only asks for a server and sends no service intent.
        assertEquals("Сначала добавьте сервер кнопкой «+»", text(activity, R.id.statusText));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteIsRefusedWhileTheTunnelRuns() throws Exception {
        launchWith(LINK);
        connect();
        // Delete is refused while connected, and the server stays.
        tap(R.id.btnDelete);
        assertEquals("Сначала отключите туннель", text(activity, R.id.statusText));
        assertEquals("VK Calls · " + SERVER, text(activity, R.id.serverHint));
    }

    @Test
    public void disconnectTurnsTheCoreOffAndClosesTheTun() throws Exception {
        launchWith(LINK);
        ServiceController<VpnTunnelService> s = connect();
        // Takes the battery exemption request now, so the null check after reconnecting proves it
        // is not asked again.
        assertNotNull(shadowOf(activity).getNextStartedActivity()); // the battery exemption, asked once
        ParcelFileDescriptor device = ShadowVpnServiceBuilder.lastEstablished.device;

        tap(R.id.btnConnect);
        // The disconnect tap sends a stop intent, which goes to the running service with start id
        // 2.
        s.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("Нажмите «Подключить»", awaitTitle(activity, activity.getString(R.string.state_idle), 5));
        assertFalse(VpnTunnelService.isRunning());
        assertTrue(coreLog().contains("turnOff: handle="));
        // -1 is end of stream, so the TUN is closed on every side.
        assertEquals(-1, readDevice(device));

        tap(R.id.btnConnect);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(VpnTunnelService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void disconnectWhileWaitingOnTheCoreIsNoError() throws Exception {
        launchWith(LINK);
        // Delays the core's answers by 3000 ms, so the disconnect lands while the service is still
        // waiting on them.
        System.setProperty("belledor.standin.answerMs", "3000");
        try {
            // Each link is paired with the waiting text to see before disconnecting: the plain
            // link waits on VK, the wrap-A link on the server profile.
            String[][] cases = {{LINK, "Подключаюсь к VK…"},
                    {"vkturnproxy://" + SERVER + "?vk=" + enc(VK) + "&wrap=a", "Сервер выдаёт профиль…"}};
            for (String[] c : cases) {
                app.startService(new Intent(app, VpnTunnelService.class)
                        .setAction(VpnTunnelService.ACTION_START).putExtra(VpnTunnelService.EXTRA_LINK, c[0]));
                ServiceController<VpnTunnelService> s = startSent();
                await(c[1], 8, () -> c[1].equals(text(activity, R.id.statusText)));
                tap(R.id.btnConnect);
                // The stop intent reaches the same service that is still starting.
                s.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 9);
                // Waits up to 5 s for the thread named belledor-start, so the start attempt has
                // ended before the idle state is checked.
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t.getName().equals("belledor-start")) t.join(5000);
                }
                assertEquals(activity.getString(R.string.state_idle), text(activity, R.id.statusTitle));
            }
        } finally {
            // Cleared even when the test fails, so later tests get undelayed answers.
            System.clearProperty("belledor.standin.answerMs");
        }
        // Neither failure message may be logged, since disconnecting while waiting ends in plain
        // idle.
        assertFalse(logged("VK не дал сессию"));
        assertFalse(logged("Сервер не выдал WireGuard-профиль"));
    }

    @Test
    public void statsAreLoggedAndALostTunnelReconnectsAtMostThreeTimes() throws Exception {
        launchWith(LINK);
        connect();
        ShadowVpnServiceBuilder first = ShadowVpnServiceBuilder.lastEstablished;
        // Four bytes written to the device side of the TUN count as one packet in the stats the
        // service logs.
        new FileOutputStream(first.device.getFileDescriptor()).write(new byte[]{0x45, 0, 0, 20});
        await("stats logged", 8, () -> logged("\"active_conns\":1,\"packets\":1,"));

        // Closing the device side makes the core lose the tunnel. Recovery shows as a newly
        // established interface plus the connected title.
        first.device.close();
        await("reconnected", 30, () -> ShadowVpnServiceBuilder.lastEstablished != first
                && UP.equals(text(activity, R.id.statusTitle)));
        assertTrue(logged("Ядро потеряло туннель — переподключаюсь (1/3)"));

        // the system no longer lets the app make a VPN: every try fails
        ShadowVpnService.reset();
        // Closing the new TUN causes another loss. The retries then stop at the third, and within
        // 40 s the service gives up with the message below.
        ShadowVpnServiceBuilder.lastEstablished.device.close();
        String gaveUp = "Android не дал создать VPN (нет разрешения?) — переподключиться не удалось";
        await(gaveUp, 40, () -> gaveUp.equals(text(activity, R.id.statusText)));
        // Exactly three tries: the third is logged and a fourth never is.
        assertTrue(logged("переподключаюсь (3/3)"));
        assertFalse(logged("переподключаюсь (4/3)"));
        assertTrue("core log tail", logged("· [core stand-in] turnOff"));
        assertFalse(VpnTunnelService.isRunning());
    }

    @Test
    public void networkChangeAndScreenOnWakeTheCore() throws Exception {
        launchWith(LINK);
        connect();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The service registers its network callback and screen receiver after connecting, so the
        // test waits until both exist.
        await("network and screen watched", 5, () -> !shadowOf(cm).getNetworkCallbacks().isEmpty()
                && !shadowOf(app).getRegisteredReceivers().isEmpty());
        // Each callback is told the active network is available, as on a network change.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(cm.getActiveNetwork());
        }
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        String log = coreLog();
        assertTrue(log, log.contains("pathChanged(") && log.contains("pathUp("));
        // Splitting on the call name gives one piece more than there are calls, e.g. three pieces
        // for two calls. Exactly two wakeHealthCheck calls must follow the network event and the
        // screen-on broadcast.
        assertEquals(2, log.split("wakeHealthCheck\\(").length - 1);
    }

    @Test
    public void revokeStopsEverything() throws Exception {
        launchWith(LINK);
        ServiceController<VpnTunnelService> s = connect();
        ParcelFileDescriptor device = ShadowVpnServiceBuilder.lastEstablished.device;
        // Called directly, as the system would call it. It must end in the idle state with the TUN
        // closed.
        s.get().onRevoke();
        awaitTitle(activity, activity.getString(R.string.state_idle), 5);
        assertEquals("Подключить", text(activity, R.id.btnConnect));
        assertFalse(VpnTunnelService.isRunning());
        assertEquals(-1, readDevice(device));
    }

    @Test
    public void restartWithoutIntentUsesTheStoredLink() throws Exception {
        launchWith(LINK);
        // Built without an intent and started with a null one, so the service has to fall back to
        // the stored link.
        ServiceController<VpnTunnelService> s = Robolectric.buildService(VpnTunnelService.class).create();
        services.add(s);
        s.get().onStartCommand(null, 0, 1);
        awaitTitle(activity, UP, 10);
        assertTrue(coreLog().contains("peer=" + SERVER));
        s.destroy();

        // With an empty stored link, a null-intent start has nothing to connect to and shows its
        // message.
        app.getSharedPreferences("belledor", Context.MODE_PRIVATE).edit().putString("link", "").commit();
        VpnTunnelService fresh = Robolectric.buildService(VpnTunnelService.class).create().get();
        fresh.onStartCommand(null, 0, 2);
        assertEquals("Нет ссылки подключения", text(activity, R.id.statusText));
    }
}
