package com.belledor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import static com.belledor.android.VpnTunnelService.STATE_CONNECTING;
import static com.belledor.android.VpnTunnelService.STATE_ERROR;
import static com.belledor.android.VpnTunnelService.STATE_IDLE;
import static com.belledor.android.VpnTunnelService.STATE_UP;

/**
 * Подключение к VK-туннелю.
 *
 * Два способа добавить сервер без ручного ввода ссылки:
 *
 *   1) «+ → Буфер обмена» — ссылка берётся из системного буфера обмена.
 *   2) «+ → Из файла» — ссылка читается из файла, выбранного через системный пикер.
 *
 * Также принимается глубокая ссылка vkturnproxy://. Сохранённый сервер хранится в prefs «belledor».
 */
public class MainActivity extends Activity implements VpnTunnelService.Listener {

    private static final String TAG = "Cheburanet";
    /**
     * Shared preferences file name; it holds both the saved link under KEY_LINK and the one-time
     * battery_asked flag.
     */
    private static final String PREFS = "belledor";
    private static final String KEY_LINK = "link";
    /**
     * Request codes tell the VPN consent screen apart from the file picker in onActivityResult;
     * they only need to differ from each other.
     */
    private static final int REQ_VPN = 1001;
    private static final int REQ_FILE = 1002;

    private TextView statusTitle;
    private TextView statusText;
    private View statusDot;
    private TextView btnConnect;
    private TextView btnAdd;
    private TextView btnDelete;

    private TextView serverIcon;
    private TextView serverTitle;
    private TextView serverHint;

    /**
     * Status dot colours, one per render branch: idle, connecting, up and error.
     */
    private static final int DOT_IDLE = Color.parseColor("#7E8FA3");
    private static final int DOT_WAIT = Color.parseColor("#F5A524");
    private static final int DOT_UP = Color.parseColor("#35D07F");
    private static final int DOT_BAD = Color.parseColor("#E5484D");

    /**
     * Trimmed saved link; empty means no server. Only setLink assigns it, so the card, the prefs
     * entry and this field stay in step.
     */
    private String currentLink = "";
    /**
     * Changed only in render, which then repaints the button through paintConnect.
     */
    private boolean connectDanger; // стиль основной кнопки: false=зелёный «Подключить», true=красный «Отключить»

    /**
     * Callback that restyles a view when its focus changes; focusLift calls it with the new focus
     * state.
     */
    private interface Painter {
        void paint(boolean focused);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        statusTitle = findViewById(R.id.statusTitle);
        statusText = findViewById(R.id.statusText);
        statusDot = findViewById(R.id.statusDot);
        btnConnect = findViewById(R.id.btnConnect);
        btnAdd = findViewById(R.id.btnAdd);
        btnDelete = findViewById(R.id.btnDelete);

        serverIcon = findViewById(R.id.serverIcon);
        serverTitle = findViewById(R.id.serverTitle);
        serverHint = findViewById(R.id.serverHint);

        // Must run after setContentView so the content column exists; the width is fixed once from
        // the screen width at creation.
        capContentWidth();

        btnAdd.setOnClickListener(v -> showAddDialog());
        btnDelete.setOnClickListener(v -> deleteServer());
        btnConnect.setOnClickListener(v -> onConnectClicked());

        // Фокус: вместо системной подсветки кнопка перекрашивается своим Painter.
        focusLift(btnAdd, null);
        focusLift(btnDelete, f -> paintGhost(btnDelete, f));
        focusLift(btnConnect, this::paintConnect);

        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Restores the saved link without the announcement; a missing entry gives an empty link
        // and the empty server card.
        setLink(sp.getString(KEY_LINK, ""), false);

        // Starts as idle; onResume renders again from the real service state.
        render(STATE_IDLE, "");

        // Registers for service status callbacks; onResume registers again and onDestroy clears
        // it.
        VpnTunnelService.setListener(this);

        // Стартовый фокус: при пустом списке — «+»; с сохранённым сервером — «Подключить».
        focusSoon(currentLink.isEmpty() ? btnAdd : btnConnect);
    }

    /** Фокус после layout. */
    private static void focusSoon(final View v) {
        // The 120 ms delay lets layout and dialog windows settle before focus is requested.
        v.postDelayed(v::requestFocus, 120);
    }

    /**
     * Отключает системную подсветку фокуса; стиль при фокусе задаёт Painter.
     * painter=null — кнопка несёт свой фон.
     */
    private void focusLift(final View v, final Painter painter) {
        // setDefaultFocusHighlightEnabled exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= 26) v.setDefaultFocusHighlightEnabled(false);
        v.setOnFocusChangeListener((vv, hasFocus) -> {
            if (painter != null) painter.paint(hasFocus);
        });
    }

    /** Основная кнопка: зелёный «Подключить» (idle) ↔ красный «Отключить» (danger). */
    private void paintConnect(boolean focused) {
        // Four backgrounds: danger or normal, crossed with focused or idle. Text is white only for
        // the unfocused danger button; every other combination uses the dark text colour.
        int bg = connectDanger
                ? (focused ? R.drawable.btn_connect_danger_focus : R.drawable.btn_connect_danger_idle)
                : (focused ? R.drawable.btn_connect_focus : R.drawable.btn_connect_idle);
        btnConnect.setBackgroundResource(bg);
        btnConnect.setTextColor(connectDanger && !focused
                ? Color.WHITE : Color.parseColor("#06120C"));
    }

    /** Второстепенная кнопка: свой фон и цвет текста для фокуса и покоя. */
    private void paintGhost(TextView b, boolean focused) {
        b.setBackgroundResource(focused ? R.drawable.btn_ghost_focus : R.drawable.btn_ghost_idle);
        b.setTextColor(focused ? Color.parseColor("#0B141C") : Color.parseColor("#E8EEF5"));
    }

    /** Не даём колонке контента растягиваться на весь экран — читаемая ширина. */
    private void capContentWidth() {
        View col = findViewById(R.id.contentColumn);
        ViewGroup.LayoutParams lp = col.getLayoutParams();
        // Example: a 1080 px screen at density 3 gives desired 1080 − 120 = 960 and max 2160, so
        // width 960; a 1920 px screen at density 1 gives desired 1880 and max 720, so width 720.
        float dp = getResources().getDisplayMetrics().density;
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int max = (int) (720 * dp);
        int desired = screenW - (int) (40 * dp);
        lp.width = Math.min(desired, max);
        col.setLayoutParams(lp);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new intent visible to onResume, which reads getIntent() again;
        // takeLinkFromIntent then clears it.
        setIntent(intent);
        takeLinkFromIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VpnTunnelService.setListener(this);
        // Handles a deep link that launched or resumed the activity. The status falls back to up
        // or idle from isRunning alone, so a connecting or error state shown before pausing is
        // replaced.
        takeLinkFromIntent(getIntent());
        render(VpnTunnelService.isRunning() ? STATE_UP : STATE_IDLE, "");
    }

    @Override
    protected void onDestroy() {
        VpnTunnelService.setListener(null);
        super.onDestroy();
    }

    /** Принимает ссылку vkturnproxy:// из intent (deep link) после подтверждения пользователем. */
    private void takeLinkFromIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return;
        String data = intent.getData().toString();
        if (data == null || !data.startsWith("vkturnproxy://")) return;
        // Replaces the stored intent with an empty one so the same link is not offered again on
        // the next onResume.
        setIntent(new Intent());
        final String link = data.trim();
        // An identical link skips the dialog and is just announced again; a different one is
        // applied only when the user confirms, so cancelling leaves the saved server untouched.
        if (link.equals(currentLink)) {
            setLink(link, true);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(currentLink.isEmpty() ? "Добавить сервер?" : "Заменить сохранённый сервер?")
                .setMessage(describe(link))
                .setPositiveButton("Добавить", (d, which) -> setLink(link, true))
                .setNegativeButton("Отмена", null)
                .show();
    }

    /** Зафиксировать ссылку сервера. announce=true показывает подтверждение «сервер добавлен». */
    private void setLink(String link, boolean announce) {
        // Null counts as empty and the value is trimmed, so whitespace-only input also clears the
        // server.
        currentLink = link == null ? "" : link.trim();
        boolean has = !currentLink.isEmpty();

        if (has) {
            serverIcon.setBackgroundResource(R.drawable.bg_logo);
            serverIcon.setText("✓");
            serverIcon.setTextColor(Color.parseColor("#06120C"));
            serverTitle.setText(R.string.server_ready_title);
            serverHint.setText(describe(currentLink));
        } else {
            serverIcon.setBackgroundResource(R.drawable.bg_circle_muted);
            serverIcon.setText(R.string.add_server);
            serverIcon.setTextColor(Color.parseColor("#7E8FA3"));
            serverTitle.setText(R.string.server_empty_title);
            serverHint.setText(R.string.server_empty_hint);
        }
        btnDelete.setVisibility(has ? View.VISIBLE : View.GONE);

        // Written on every call, including clearing, so deleting also removes the stored link;
        // apply writes asynchronously.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_LINK, currentLink).apply();

        // Only a non-empty link with announce set updates the status line and moves focus to
        // Connect; restoring at startup and deleting stay silent here.
        if (has && announce) {
            render(VpnTunnelService.isRunning() ? STATE_UP : STATE_IDLE, "Сервер добавлен — можно подключаться");
            Log.i(TAG, "server added: " + describe(currentLink));
            focusSoon(btnConnect);
        }
    }

    /** Удалить прописанный сервер (только когда туннель не запущен). */
    private void deleteServer() {
        // While running, the server stays, and render(STATE_UP) keeps the button as «Отключить».
        if (VpnTunnelService.isRunning()) {
            render(STATE_UP, "Сначала отключите туннель");
            return;
        }
        // An empty link clears the field, the card and the prefs entry together and hides the
        // delete button.
        setLink("", false);
        render(STATE_IDLE, "Сервер удалён");
        focusSoon(btnAdd);
    }

    /** Человекочитаемое описание ссылки для карточки сервера. */
    private String describe(String link) {
        // Parses with TunnelConfig; the peer address wins over the VK link, and any throwable or
        // both fields empty falls back to the generic ready hint.
        try {
            TunnelConfig c = TunnelConfig.fromLink(link);
            if (!c.peerAddress.isEmpty()) return "VK Calls · " + c.peerAddress;
            if (!c.vkLink.isEmpty()) return "VK Calls · " + c.vkLink;
        } catch (Throwable ignored) {
        }
        return getString(R.string.server_ready_hint);
    }

    // ──────────────────────── Диалог «Добавить сервер» ────────────────────────

    private void showAddDialog() {
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_add);

        // Явная ширина окна: доля ширины экрана, ограниченная сверху; высота по содержимому.
        Window w = dlg.getWindow();
        if (w != null) {
            // A transparent window background lets the dialog layout's own drawable define its
            // look.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            float dp = getResources().getDisplayMetrics().density;
            int screenW = getResources().getDisplayMetrics().widthPixels;
            // Example: 1080 px at density 3 gives min(928, 1560) = 928 px; 2560 px at density 2
            // gives min(2201, 1040) = 1040 px.
            int dialogW = Math.min((int) (screenW * 0.86), (int) (520 * dp));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = dialogW;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            w.setAttributes(lp);
        }

        TextView dlgClip = dlg.findViewById(R.id.dlgClipboard);
        TextView dlgFile = dlg.findViewById(R.id.dlgFile);
        TextView dlgCancel = dlg.findViewById(R.id.dlgCancel);
        focusLift(dlgClip, f -> paintGhost(dlgClip, f));
        focusLift(dlgFile, f -> paintGhost(dlgFile, f));
        focusLift(dlgCancel, f -> paintGhost(dlgCancel, f));

        // Each option dismisses the dialog first, then acts; cancel returns focus to the add
        // button because the dialog had taken it.
        dlgClip.setOnClickListener(v -> {
            dlg.dismiss();
            pasteFromClipboard();
        });
        dlgFile.setOnClickListener(v -> {
            dlg.dismiss();
            pickLinkFile();
        });
        dlgCancel.setOnClickListener(v -> {
            dlg.dismiss();
            focusSoon(btnAdd);
        });
        dlg.show();
        // фокус в диалоге — на первую кнопку
        dlgClip.postDelayed(dlgClip::requestFocus, 120);
    }

    /** Читает ссылку из системного буфера обмена. */
    private void pasteFromClipboard() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // A missing service and an absent clip are both reported as an empty clipboard in the
        // error state.
        if (cm == null || !cm.hasPrimaryClip()) {
            render(STATE_ERROR, "Буфер обмена пуст");
            return;
        }
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            render(STATE_ERROR, "Буфер обмена пуст");
            return;
        }
        // Only the first clip item is used; coerceToText turns non-text items such as URIs into
        // text where possible.
        CharSequence cs = clip.getItemAt(0).coerceToText(this);
        String text = cs == null ? "" : cs.toString();
        if (text.trim().isEmpty()) {
            render(STATE_ERROR, "В буфере нет текста");
            return;
        }
        // extractLink returns empty only when no link characters could be taken.
        String link = extractLink(text);
        if (link.isEmpty()) {
            render(STATE_ERROR, "В буфере нет ссылки подключения");
            return;
        }
        setLink(link, true);
    }

    /** Системный выбор файла со ссылкой (текстовый файл). */
    private void pickLinkFile() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/plain", "text/*", "application/octet-stream"});
        try {
            // The chosen file comes back in onActivityResult under REQ_FILE.
            startActivityForResult(Intent.createChooser(i, "Файл со ссылкой"), REQ_FILE);
        } catch (ActivityNotFoundException e) {
            render(STATE_ERROR, "На устройстве нет файлового менеджера");
        }
    }

    /** Читает выбранный файл и достаёт ссылку подключения. */
    private void loadLinkFromFile(Uri uri) {
        try {
            // Any read failure, including an unavailable stream, lands in the catch and is shown
            // with the exception message.
            String text = readText(uri);
            if (text == null || text.trim().isEmpty()) {
                render(STATE_ERROR, "Файл пуст");
                return;
            }
            String link = extractLink(text);
            if (link.isEmpty()) {
                render(STATE_ERROR, "В файле нет ссылки подключения");
                return;
            }
            setLink(link, true);
            // Logs only the last path segment of the URI, not the file content.
            Log.i(TAG, "link loaded from " + uri.getLastPathSegment());
        } catch (Exception e) {
            render(STATE_ERROR, "Не удалось прочитать файл: " + e.getMessage());
        }
    }

    /**
     * Upper bound on bytes kept from a picked file: 262144.
     */
    private static final int MAX_FILE_BYTES = 256 * 1024;

    /** Читает файл целиком в строку (UTF-8, с обрезкой BOM и лимитом размера). */
    private String readText(Uri uri) throws Exception {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new Exception("файл недоступен");
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Reading stops at end of stream, or after the first chunk that pushes the total past
            // the limit, so up to one 8192-byte buffer beyond the limit can be kept.
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
                if (bos.size() > MAX_FILE_BYTES) break; // не читаем гигантские файлы
            }
            String s = new String(bos.toByteArray(), "UTF-8");
            // UTF-8 decoding turns a leading byte order mark into U+FEFF, which is dropped here so
            // the marker search starts at real text.
            if (!s.isEmpty() && s.charAt(0) == '\uFEFF') s = s.substring(1); // BOM
            return s;
        } finally {
            // Close errors are swallowed so they never replace the returned text or the original
            // exception.
            try { in.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Достаёт ссылку vkturnproxy://… из произвольного текста (буфер/файл).
     * Берёт подряд идущие URI-символы от маркера. Если маркера нет —
     * оборачивает текст в vkturnproxy://import?data=…
     */
    private static String extractLink(String text) {
        String t = text.trim();
        // Text before the marker is dropped; without a marker, scanning starts at the first
        // non-blank character.
        int idx = t.indexOf("vkturnproxy://");
        if (idx >= 0) t = t.substring(idx);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // Line breaks are skipped rather than ending the link, so a link wrapped across lines
            // is joined back together.
            if (c == '\n' || c == '\r') continue;
            // Any other whitespace ends the link.
            if (Character.isWhitespace(c)) break;
            // The allowed set is ASCII letters, digits and the listed URI punctuation; the first
            // other character, such as a double quote, angle bracket or non-ASCII letter, ends the
            // link.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "+/=_.-:%?#&[]@!$'()*,;".indexOf(c) >= 0) {
                sb.append(c);
            } else break;
        }
        String out = sb.toString();
        if (idx < 0 && !out.startsWith("vkturnproxy://")) {
            if (out.isEmpty()) return "";
            out = "vkturnproxy://import?data=" + out; // без маркера → обёртка
        }
        return out;
    }

    // ──────────────────────── Запуск / остановка ────────────────────────

    private void onConnectClicked() {
        // While the service runs this button acts as disconnect, matching the label render set.
        if (VpnTunnelService.isRunning()) {
            disconnect();
            return;
        }
        if (currentLink.isEmpty()) {
            render(STATE_IDLE, "Сначала добавьте сервер кнопкой «+»");
            focusSoon(btnAdd);
            return;
        }
        // prepare returns an intent when the user still has to grant VPN consent; null means
        // consent is already held and the tunnel can start at once.
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, REQ_VPN);
        } else {
            startTunnel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty pick just puts focus back on the add button.
        if (requestCode == REQ_FILE) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                loadLinkFromFile(data.getData());
            } else {
                focusSoon(btnAdd);
            }
            return;
        }
        // Other request codes are ignored after the superclass call.
        if (requestCode != REQ_VPN) return;
        if (resultCode == RESULT_OK) {
            startTunnel();
        } else {
            render(STATE_ERROR, "Разрешение на VPN не выдано");
        }
    }

    private void startTunnel() {
        // Checked again because this also runs when the consent screen returns.
        if (currentLink.isEmpty()) {
            render(STATE_IDLE, "Сначала добавьте сервер кнопкой «+»");
            return;
        }
        // May open a system settings screen, at most once because the flag is kept in prefs.
        askBatteryExemption();
        // The status shows connecting until the service reports through onStatus.
        render(STATE_CONNECTING, "Запускаю туннель…");
        Intent i = new Intent(this, VpnTunnelService.class);
        i.setAction(VpnTunnelService.ACTION_START);
        i.putExtra(VpnTunnelService.EXTRA_LINK, currentLink);
        startService(i);
    }

    /** Один раз просим исключить приложение из battery-optimization (без диалога, если уже ок). */
    private void askBatteryExemption() {
        // The battery optimisation exemption calls exist only from API 23.
        if (Build.VERSION.SDK_INT < 23) return;
        try {
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            if (sp.getBoolean("battery_asked", false)) return;
            // The flag is saved before asking, so the request is made at most once even if the
            // screen fails to open or the user declines.
            sp.edit().putBoolean("battery_asked", true).apply();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                // Throwable is caught so a missing settings screen or a refused start is only
                // logged.
                startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
            }
        } catch (Throwable t) {
            Log.i(TAG, "battery exemption unavailable: " + t);
        }
    }

    private void disconnect() {
        // The idle status is shown at once, before the stop request is even sent.
        render(STATE_IDLE, "Отключаюсь…");
        Intent i = new Intent(this, VpnTunnelService.class);
        i.setAction(VpnTunnelService.ACTION_STOP);
        startService(i);
    }

    // ──────────────────────── Состояние / слушатель ────────────────────────

    /** state: 0 — ожидание, 1 — подключение, 2 — подключено, 3 — ошибка. */
    private void render(int state, String subtitle) {
        String title;
        String text;
        int dot;
        // CONNECTING and UP both turn the button into disconnect in danger style; ERROR and idle
        // turn it back to connect. Any unknown state value falls into the idle branch.
        switch (state) {
            case STATE_CONNECTING:
                title = getString(R.string.state_connecting);
                text = subtitle.isEmpty() ? "Это может занять до минуты" : subtitle;
                dot = DOT_WAIT;
                btnConnect.setText(R.string.disconnect);
                connectDanger = true;
                break;
            case STATE_UP:
                title = getString(R.string.state_up);
                text = subtitle.isEmpty() ? "Трафик идёт через VK Calls" : subtitle;
                dot = DOT_UP;
                btnConnect.setText(R.string.disconnect);
                connectDanger = true;
                break;
            case STATE_ERROR:
                title = "Не удалось подключиться";
                text = subtitle.isEmpty() ? "Попробуйте ещё раз" : subtitle;
                dot = DOT_BAD;
                btnConnect.setText(R.string.connect);
                connectDanger = false;
                break;
            default:
                title = getString(R.string.state_idle);
                // With no subtitle, the idle text depends on whether a server is saved.
                text = subtitle.isEmpty()
                        ? (currentLink.isEmpty() ? getString(R.string.state_idle_hint) : "Нажмите «Подключить»")
                        : subtitle;
                dot = DOT_IDLE;
                btnConnect.setText(R.string.connect);
                connectDanger = false;
                break;
        }
        // Repaints with the current focus so the new danger flag shows immediately.
        paintConnect(btnConnect.isFocused());
        statusTitle.setText(title);
        statusText.setText(text);

        // mutate gives this drawable its own state, so recolouring the dot does not change other
        // users of bg_dot loaded from resources.
        GradientDrawable d = (GradientDrawable) getResources().getDrawable(R.drawable.bg_dot).mutate();
        d.setColor(dot);
        statusDot.setBackground(d);
    }

    @Override
    public void onStatus(final String text, final int state) {
        // Service callbacks may arrive on any thread, while views are touched only on the UI
        // thread; a null text becomes empty so render picks its default subtitle.
        runOnUiThread(() -> render(state, text == null ? "" : text));
    }

    @Override
    public void onLog(String line) {
        // Service log lines go to logcat under the activity tag.
        Log.i(TAG, line);
    }
}
