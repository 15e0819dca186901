/*
 * Writes the status, server and button texts of each step to standard output and saves a PNG of
 * the window under target/. The shots counter numbers the PNG files so those of one run follow
 * each other. Native graphics mode lets the decor view draw real pixels into the bitmap. The run
 * ends early, without failing, in three cases: when -Dconnect is absent, when no service intent
 * was sent, or when the button never shows the disconnect label.
 */
package com.belledor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start (README): Robolectric stands in for Android, and this does the host's part. It launches
 * MainActivity by its launcher intent, or by the VIEW intent of -Dlink=…, and prints the screen; with
 * -Dconnect it taps «Подключить», answers the VPN consent, starts the service with the intent the
 * activity sent, then taps «Отключить» and hands the stop intent to the service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Counts screenshots across print() calls, so the first file is target/start-1.png.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String link = System.getProperty("link", "");
        // Without -Dlink the package's launcher intent is used, the same intent a tap on the
        // home-screen icon sends.
        Intent launch = link.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        print(a, link.isEmpty() ? "launched" : "launched by the deep link");

        // Only a prompt that is still showing gets confirmed; a deep link to a new server is
        // expected to raise one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            System.out.println("  -> «Добавить»");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            print(a, "link confirmed");
        }
        if (System.getProperty("connect") == null) return;

        // A new install has no VPN consent yet: prepare() gives the system's consent screen.
        ShadowVpnService.setPrepareResult(new Intent("com.android.vpndialogs.CONFIRM"));
        a.findViewById(R.id.btnConnect).performClick();
        ShadowActivity shadow = shadowOf(a);
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        if (consent != null) {
            System.out.println("VPN consent asked -> RESULT_OK");
            // Cleared before the result is delivered, so any later prepare() reports consent as
            // already given.
            ShadowVpnService.setPrepareResult(null);
            shadow.receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        // Any further activity start is only reported, such as the battery optimisation request
        // that VpnTunnelServiceTest expects after consent.
        Intent other = shadow.getNextStartedActivity();
        if (other != null) System.out.println("also asked: " + other.getAction());
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            print(a, "no service started");
            return;
        }
        ServiceController<VpnTunnelService> service =
                Robolectric.buildService(VpnTunnelService.class, started).create().startCommand(0, 1);
        settle(a);
        print(a, "connected");
        // vpn.log in the files directory holds the core's log lines and is printed only when
        // present.
        File log = new File(app.getFilesDir(), "vpn.log");
        if (log.exists()) {
            System.out.println("core log:");
            for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                System.out.println("  " + line);
            }
        }

        // Disconnecting is tried only when the button shows the disconnect label, that is, when
        // the tunnel came up.
        if (!a.getString(R.string.disconnect).equals(label(a))) return;
        a.findViewById(R.id.btnConnect).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        // The stop intent goes to the same running service with start id 2; if no intent was sent,
        // the service is left alone.
        if (stop != null) service.withIntent(stop).startCommand(0, 2);
        settle(a);
        print(a, "disconnected");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 20 s while the screen still says it is connecting. */
    private static void settle(MainActivity a) throws InterruptedException {
        // Polls every 100 ms, 200 times. It returns as soon as the title leaves the connecting
        // state, and returns quietly if it never does.
        String connecting = a.getString(R.string.state_connecting);
        for (int i = 0; i < 200; i++) {
            Thread.sleep(100);
            idle();
            if (!connecting.equals(text(a, R.id.statusTitle))) return;
        }
    }

    private void print(MainActivity a, String when) throws Exception {
        System.out.println("== " + when);
        System.out.println("status: " + text(a, R.id.statusTitle) + " — " + text(a, R.id.statusText));
        System.out.println("server: " + text(a, R.id.serverTitle) + " — " + text(a, R.id.serverHint));
        boolean delete = a.findViewById(R.id.btnDelete).getVisibility() == View.VISIBLE;
        System.out.println("buttons: [+] " + (delete ? "[Удалить] " : "") + "[" + label(a) + "]");

        View root = a.getWindow().getDecorView();
        // The bitmap takes the decor view's current size in ARGB_8888, and PNG output ignores the
        // quality value 100.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-" + (++shots) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getPath());
    }

    private static String label(MainActivity a) {
        return text(a, R.id.btnConnect);
    }

    /**
     * Unlike TestSupport.text this does not idle first, so callers run idle() themselves before
     * reading.
     */
    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
