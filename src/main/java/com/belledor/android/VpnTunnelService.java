/*
 * Runs the Android system VPN. onStartCommand takes a link from the intent or saved preferences,
 * goes foreground and hands the link to a worker thread. That thread parses the link, starts the
 * native core, waits for its relay session, optionally takes a WireGuard profile from the server,
 * establishes the TUN interface and attaches it to the core by file descriptor, then stays in a
 * stats loop every 3 seconds. The volatile handle, stopRequested and autoReconnect fields are
 * shared between that worker, system callbacks and the main thread. shutdown clears them first,
 * and fail and reconnect call each other so that at most three restarts happen in a row.
 */
package com.belledor.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Сервис системного VPN.
 * По ссылке подключения разбирает конфиг → поднимает ядро (Native.start) →
 * ждёт TURN-сессию → открывает TUN → подключает WG через UAPI.
 * В режиме WRAP-A профиль WireGuard (UAPI, адрес, DNS, MTU) выдаёт сервер через ядро.
 * При смене сети и включении экрана будит проверку канала в ядре.
 * При обрыве сервис сам переподключается в фоне.
 */
public class VpnTunnelService extends VpnService {

    private static final String TAG = "BelleDor";
    public static final String ACTION_START = "com.belledor.android.START";
    public static final String ACTION_STOP = "com.belledor.android.STOP";
    public static final String EXTRA_LINK = "link";
    /**
     * Preferences file and key that storedLink reads as the fallback link; this class never writes
     * them.
     */
    private static final String PREFS = "belledor";
    private static final String KEY_LINK = "link";

    // Состояния, шлём в UI
    public static final int STATE_IDLE = 0;
    /**
     * Passed as the second argument of onStatus; STATE_UP and STATE_IDLE are sent with empty text,
     * so the UI must supply its own wording for them.
     */
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_UP = 2;
    public static final int STATE_ERROR = 3;

    /**
     * Callbacks arrive on whatever thread calls status or log, including the worker thread and the
     * network and screen callbacks, not just the main thread.
     */
    public interface Listener {
        void onStatus(String text, int state);
        void onLog(String line);
    }

    private static volatile Listener listener;
    /**
     * Set to true when a start is accepted and back to false only in shutdown, so it stays true
     * through reconnect attempts.
     */
    private static volatile boolean running = false;

    public static void setListener(Listener l) { listener = l; }
    public static boolean isRunning() { return running; }

    private ParcelFileDescriptor tun;
    private Thread worker;
    /**
     * Core instance id returned by Native.start, -1 when none. Loops and callbacks act only on
     * values above zero, and stopCore resets it to -1 before turning the core off.
     */
    private volatile int handle = -1;
    /**
     * Set by shutdown, and briefly by reconnect, so the worker can tell a deliberate stop from a
     * failure after each blocking native wait.
     */
    private volatile boolean stopRequested = false;
    /**
     * True while a user-started tunnel should be restored after a drop; a stop, revoke or destroy
     * clears it through shutdown.
     */
    private volatile boolean autoReconnect = false;
    private volatile String link = "";
    /**
     * Reconnect attempts since the last time the tunnel reached STATE_UP; fail reads it to choose
     * between retrying and giving up.
     */
    private int autoRetries = 0;
    private ConnectivityManager.NetworkCallback netCallback;
    private BroadcastReceiver screenOn;

    private static void status(String s, int state) {
        // Reading the field once into a local means a concurrent setListener(null) cannot null it
        // between the check and the call.
        Listener l = listener;
        if (l != null) l.onStatus(s, state);
        Log.i(TAG, s);
    }

    private static void log(String s) {
        Listener l = listener;
        if (l != null) l.onLog(s);
        Log.i(TAG, s);
    }

    @Override
    public IBinder onBind(Intent intent) { return super.onBind(intent); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      try {
        String action = intent == null ? null : intent.getAction();
        // A stop clears autoReconnect before shutdown so that no retry can start while the core is
        // being torn down.
        if (ACTION_STOP.equals(action)) {
            autoReconnect = false;
            shutdown();
            status("", STATE_IDLE);
            stopSelf();
            return START_NOT_STICKY;
        }

        String requested = intent == null ? null : intent.getStringExtra(EXTRA_LINK);
        if (requested == null || requested.trim().isEmpty()) {
            // Covers a null intent or a missing extra, as when the system recreates this
            // START_STICKY service, by reusing the saved link.
            requested = storedLink();
        }
        if (requested == null || requested.trim().isEmpty()) {
            status("Нет ссылки подключения", STATE_ERROR);
            stopSelf();
            return START_NOT_STICKY;
        }
        // While a worker is still alive, including during reconnect's 2-second pause, a new start
        // is ignored and the newly requested link is not used.
        if (worker != null && worker.isAlive()) {
            log("Туннель уже запускается");
            return START_STICKY;
        }
        stopRequested = false;
        running = true;
        autoReconnect = true;
        link = requested;

        // Goes foreground on the calling thread before any slow native work begins on the worker.
        startForegroundCompat();

        final String fLink = requested;
        // runTunnel blocks for minutes and then loops, so it gets its own thread and
        // onStartCommand returns at once.
        worker = new Thread(() -> runTunnel(fLink), "belledor-start");
        worker.start();
        return START_STICKY;
      } catch (Throwable t) {
        Log.e(TAG, "onStartCommand failed", t);
        // fail either retries or reports the error and stops the service, depending on
        // autoRetries.
        fail("Сбой запуска: " + t);
        return START_NOT_STICKY;
      }
    }

    // Ссылка, сохранённая в настройках; пустая строка, если её нет
    private String storedLink() {
        try {
            android.content.SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
            String s = p.getString(KEY_LINK, "");
            return s == null ? "" : s.trim();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Each failure path ends in fail and returns. On success this method does not return until
     * logStatsLoop ends, so the calling thread stays busy for the tunnel's whole life.
     */
    private void runTunnel(String rawLink) {
        try {
            TunnelConfig cfg = TunnelConfig.fromLink(rawLink);

            // Лог ядра пишем в filesDir; кеш кредов сбрасываем перед стартом
            Native.setLogFilePath(new File(getFilesDir(), "vpn.log").getAbsolutePath());
            File cache = new File(getFilesDir(), "creds-pool.json");
            // A cache file that cannot be deleted is only logged; the start goes on.
            if (cache.exists() && !cache.delete()) log("Не удалось сбросить кеш кредов");

            log("Ядро " + Native.version());

            handle = Native.start(cfg.buildProxyConfig());
            // A negative result means the core rejected the config and no instance exists.
            if (handle < 0) {
                fail("Ядро не приняло конфиг (" + handle + ")");
                return;
            }

            status("Подключаюсь к VK…", STATE_CONNECTING);
            // Waits up to 120000 ms (2 minutes). Only 1 means the session is ready; a stop during
            // the wait also ends it with a failure, which is no error.
            int ready = Native.waitReady(handle, 120000);
            if (ready != 1 && !stopRequested) {
                String err = Native.authError();
                fail("VK не дал сессию (" + ready + ")"
                        + (err == null || err.isEmpty() ? "" : ": " + err));
                return;
            }
            // Whether or not the wait succeeded, a stop that arrived during it is honoured here.
            // Running shutdown again is harmless because handle is already -1, tun is null and the
            // watchers are unset after the first call.
            if (stopRequested) { shutdown(); return; }

            log("TURN-сессия готова, релей " + safe(Native.relayIP(handle)));

            // WRAP-A: UAPI, адрес, DNS и MTU берём из профиля, который выдаёт сервер
            // после готовности TURN-сессии
            String uapi = cfg.buildUAPI();
            String tunnelAddress = cfg.tunnelAddress;
            String dnsServers = cfg.dnsServers;
            // 1280 is the MTU unless a WRAP-A profile supplies one, and it is also the fallback
            // when the profile lacks "mtu".
            int tunnelMtu = 1280;
            if (cfg.useWrapA) {
                status("Сервер выдаёт профиль…", STATE_CONNECTING);
                String prov = Native.waitWrapAProvision(handle, 30000);
                // A stop during the wait ends it empty too, which is no error.
                if (prov == null || prov.isEmpty()) {
                    if (!stopRequested) fail("Сервер не выдал WireGuard-профиль");
                    return;
                }
                // A missing "uapi" key leaves an empty config for attach, while a missing
                // "address" or "dns" keeps the value parsed from the link.
                JSONObject p = new JSONObject(prov);
                uapi = p.optString("uapi", "");
                tunnelAddress = p.optString("address", tunnelAddress);
                dnsServers = p.optString("dns", dnsServers);
                tunnelMtu = p.optInt("mtu", 1280);
            }
            if (tunnelAddress.isEmpty()) {
                fail("Неизвестен адрес туннеля");
                return;
            }

            // Системный VPN. Собственное приложение исключаем из маршрута
            Builder builder = new Builder();
            builder.setSession("Cheburanet");
            builder.setMtu(tunnelMtu);
            String addr = tunnelAddress;
            int prefix = 32;
            int slash = addr.indexOf('/');
            if (slash > 0) {
                addr = addr.substring(0, slash);
                try { prefix = Integer.parseInt(tunnelAddress.substring(slash + 1)); }
                catch (NumberFormatException ignored) { }
            }
            builder.addAddress(addr, prefix);
            for (String dns : dnsServers.split(",")) {
                dns = dns.trim();
                if (dns.isEmpty()) continue;
                try { builder.addDnsServer(dns); }
                catch (IllegalArgumentException badDns) {
                    log("DNS " + dns + " пропущен: " + badDns.getMessage());
                }
            }
            // Sends all IPv4 traffic into the tunnel; no IPv6 route is added here.
            builder.addRoute("0.0.0.0", 0);
            // Keeping this app's own sockets off the VPN lets the core reach its relay directly
            // instead of looping its traffic back into the tunnel.
            try { builder.addDisallowedApplication(getPackageName()); }
            catch (PackageManager.NameNotFoundException e) {
                log("Не удалось исключить себя из VPN: " + e.getMessage());
            }

            // establish returns null when the app has not been granted VPN permission, and the
            // code treats that as a failure.
            tun = builder.establish();
            if (tun == null) {
                fail("Android не дал создать VPN (нет разрешения?)");
                return;
            }

            int fd = tun.getFd();
            log("UAPI: " + maskKeys(uapi));
            int attach = Native.attach(handle, uapi, fd);
            // Only 1 counts as success. fail runs before closeTun, and the later closeTun is a
            // no-op if fail has already closed the TUN.
            if (attach != 1) {
                fail("Не удалось поднять туннель (" + attach + ")");
                closeTun();
                return;
            }

            status("", STATE_UP);
            // Retries are reset only once the tunnel is fully up, so a later drop gets three fresh
            // attempts.
            autoRetries = 0;
            // Registration is guarded by the netCallback and screenOn fields, so calling this
            // after each reconnect does not register twice.
            watchNetwork();
            logStatsLoop();
        } catch (Throwable e) {
            Log.e(TAG, "tunnel failed", e);
            fail(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    // Раз в 3 секунды пишем в лог счётчики ядра. Три пустых ответа или сбоя подряд —
    // переподключение; три раза подряд нет живых сессий — будим проверку канала в ядре
    private void logStatsLoop() {
        // consecFails counts empty replies and exceptions together. Example: three empty replies
        // in a row, about 9 seconds, trigger reconnect, while a single good reply resets the
        // count.
        int consecFails = 0;
        int noSessions = 0;
        while (!stopRequested && handle > 0) {
            try { Thread.sleep(3000); }
            catch (InterruptedException e) { return; }
            if (stopRequested) return;
            try {
                String s = Native.stats(handle);
                if (s == null || s.isEmpty() || "{}".equals(s)) {
                    consecFails++;
                    if (consecFails >= 3) {
                        reconnect("Ядро потеряло туннель");
                        return;
                    }
                    continue;
                }
                consecFails = 0;
                log("stats " + s);
                // The check is plain text matching, so only this exact spelling without spaces
                // counts as no sessions.
                if (s.contains("\"active_conns\":0")) {
                    noSessions++;
                    if (noSessions >= 3) {
                        // Resetting the counter means the next wake comes only after three more
                        // idle polls, not on every poll.
                        noSessions = 0;
                        log("Живых сессий нет — проверяю канал");
                        Native.wakeHealthCheck(handle);
                    }
                } else {
                    noSessions = 0;
                }
            } catch (Throwable t) {
                log("Сбой чтения состояния: " + t);
                if (++consecFails >= 3) {
                    reconnect("Сбой связи с ядром");
                    return;
                }
            }
        }
    }

    // Следим за сменой сети и включением экрана: в обоих случаях будим проверку канала в ядре
    private void watchNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && netCallback == null) {
            try {
                netCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network n) {
                        try {
                            // Reading handle once keeps the three calls on the same instance even
                            // if stopCore resets the field meanwhile.
                            int h = handle;
                            if (h <= 0) return;
                            log("Сеть сменилась — перезапускаю сессии");
                            Native.pathChanged(h);
                            Native.pathUp(h);
                            Native.wakeHealthCheck(h);
                        } catch (Throwable t) {
                            log("Сбой при смене сети: " + t);
                        }
                    }
                };
                cm.registerDefaultNetworkCallback(netCallback);
            } catch (Throwable t) {
                netCallback = null;
                log("Не удалось следить за сетью: " + t.getMessage());
            }
        }
        if (screenOn == null) {
            try {
                screenOn = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent i) {
                        try {
                            int h = handle;
                            if (h <= 0) return;
                            log("Экран включился — проверяю канал");
                            Native.wakeHealthCheck(h);
                        } catch (Throwable t) {
                            log("Сбой при включении экрана: " + t);
                        }
                    }
                };
                IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                // С API 33 для динамического receiver нужно явно указать флаг экспорта
                if (Build.VERSION.SDK_INT >= 33) {
                    registerReceiver(screenOn, screenFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(screenOn, screenFilter);
                }
            } catch (Throwable t) {
                screenOn = null;
                log("Не удалось следить за экраном: " + t.getMessage());
            }
        }
    }

    /**
     * Fields are cleared before unregistering so watchNetwork can register again later. Errors
     * such as a receiver that is already unregistered are swallowed.
     */
    private void unwatch() {
        ConnectivityManager.NetworkCallback cb = netCallback;
        netCallback = null;
        if (cb != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(cb);
            } catch (Throwable ignored) { }
        }
        BroadcastReceiver br = screenOn;
        screenOn = null;
        if (br != null) {
            try { unregisterReceiver(br); } catch (Throwable ignored) { }
        }
    }

    /**
     * Uses channel "belledor" and notification id 1. On API 34 and above it starts with the
     * special-use foreground type.
     */
    private void startForegroundCompat() {
        String channelId = "belledor";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(new NotificationChannel(
                        channelId, "Туннель", NotificationManager.IMPORTANCE_LOW));
            }
        }
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this, channelId)
                    .setContentTitle("Cheburanet")
                    .setContentText("Туннель работает")
                    .setSmallIcon(R.drawable.ic_stat_tunnel)
                    .setOngoing(true)
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setContentTitle("Cheburanet")
                    .setContentText("Туннель работает")
                    .setSmallIcon(R.drawable.ic_stat_tunnel)
                    .setOngoing(true)
                    .build();
        }
        // С API 34 foreground-сервис запускается с явным типом
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(1, notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, notification);
        }
    }

    /**
     * Example: after a drop, reconnect sets autoRetries to 1, and a failing restart lands here and
     * calls reconnect again. The fourth reconnect pushes autoRetries to 4 and calls fail, which
     * then takes the error path. A failure on the first start, with autoRetries at 0, is never
     * retried.
     */
    private void fail(String message) {
        // Пока идут автоматические переподключения — пробуем снова,
        // иначе показываем ошибку и останавливаемся
        if (autoReconnect && autoRetries > 0 && autoRetries <= 3) {
            log(message);
            reconnect(message);
            return;
        }
        dumpLogTail();
        status(message, STATE_ERROR);
        shutdown();
        stopSelf();
    }

    // При ошибке выводим в лог последние 40 строк лога ядра
    private void dumpLogTail() {
        try {
            File f = new File(getFilesDir(), "vpn.log");
            if (!f.exists()) { log("(лог ядра не создан)"); return; }
            ArrayList<String> tail = new ArrayList<>();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream(f), "UTF-8"))) {
                String line;
                while ((line = r.readLine()) != null) {
                    tail.add(line);
                    if (tail.size() > 40) tail.remove(0);
                }
            }
            for (String line : tail) log("· " + line);
        } catch (Throwable t) {
            log("(не смог прочитать лог: " + t + ")");
        }
    }

    /** Полная остановка: ядро, VPN, наблюдение за сетью и экраном, foreground */
    private void shutdown() {
        autoReconnect = false;
        stopRequested = true;
        running = false;
        stopCore();
        closeTun();
        unwatch();
        try { stopForeground(true); } catch (Throwable ignored) { }
    }

    private void stopCore() {
        // handle is reset before turnOff so callbacks stop using the instance. turnOff runs on its
        // own thread, and join gives up after 5 seconds, leaving that thread running if the native
        // call hangs.
        final int h = handle;
        handle = -1;
        if (h > 0) {
            Thread t = new Thread(() -> {
                try { Native.turnOff(h); } catch (Throwable ignored) { }
            }, "belledor-stop");
            t.start();
            try { t.join(5000); } catch (InterruptedException ignored) { }
        }
    }

    // Перезапуск после обрыва: останавливаем ядро (ждём не дольше 5 секунд) и TUN,
    // через 2 секунды поднимаем туннель заново в новом потоке. Не больше 3 попыток подряд
    private void reconnect(String reason) {
        // Runs on the failing worker thread. stopRequested is held true only while the core and
        // TUN are torn down, so the check after the 2-second pause sees only a stop that came from
        // shutdown.
        if (!autoReconnect || stopRequested) return;
        final String fLink = link;
        if (fLink == null || fLink.isEmpty()) return;
        if (++autoRetries > 3) {
            fail(reason + " — переподключиться не удалось");
            return;
        }
        log(reason + " — переподключаюсь (" + autoRetries + "/3)");
        status("Восстанавливаю соединение…", STATE_CONNECTING);
        stopRequested = true;
        stopCore();
        closeTun();
        stopRequested = false;
        // A shutdown during teardown clears autoReconnect, and that cancels the restart.
        if (!autoReconnect) return;
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            return;
        }
        if (!autoReconnect || stopRequested) return;
        // The new thread replaces worker, and the calling worker returns after this method ends.
        worker = new Thread(() -> runTunnel(fLink), "belledor-restart");
        worker.start();
    }

    private void closeTun() {
        // Clearing the field before closing means repeated calls close the descriptor only once.
        ParcelFileDescriptor t = tun;
        tun = null;
        if (t != null) {
            try { t.close(); } catch (Throwable ignored) { }
        }
    }

    // VPN отозван системой (например, пользователем в настройках или другим VPN)
    @Override
    public void onRevoke() {
        log("VPN отключён системой");
        shutdown();
        status("", STATE_IDLE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Releases the core, TUN and watchers even when the system destroys the service without a
        // stop action.
        shutdown();
        super.onDestroy();
    }

    private static String safe(String s) { return s == null ? "" : s; }

    // Ключи в лог пишем только усечёнными
    private static String maskKeys(String uapi) {
        // Example: "private_key=abcdef1234" has a value of 10 characters, above 6, so it becomes
        // "private_key=abcd…", while a value of 6 characters or fewer becomes "…". All lines are
        // joined with spaces into one line.
        if (uapi == null) return "";
        String[] lines = uapi.split("\n");
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            if (line.startsWith("private_key=") || line.startsWith("public_key=")
                    || line.startsWith("preshared_key=")) {
                int idx = line.indexOf('=') + 1;
                out.append(line, 0, idx).append(line.length() - idx > 6
                        ? line.substring(idx, idx + 4) + "…" : "…").append(' ');
            } else {
                out.append(line).append(' ');
            }
        }
        return out.toString();
    }
}
