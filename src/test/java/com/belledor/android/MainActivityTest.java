/*
 * Drives MainActivity under Robolectric the way a user would, checking the visible texts and the
 * link stored under "link" in the private "belledor" preferences. Each test launches through
 * launch(), which keeps the controller so tearDown can pause, stop and destroy the activity. The
 * helpers open the "+" dialog, pick the clipboard or file choice, and supply the clipboard text or
 * a content URI before reading the status line. Texts are read through TestSupport.text, which
 * runs the main looper first, so asynchronous screen updates are in place when read.
 */
package com.belledor.android;

import static com.belledor.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // The controller is null only when the test launched no activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity launch(Intent intent) {
        // setup() runs create, start and resume; the idle that follows runs any work the activity
        // posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private String savedLink() {
        return app.getSharedPreferences("belledor", Context.MODE_PRIVATE).getString("link", null);
    }

    private static void tapAdd(MainActivity a, int choice) {
        a.findViewById(R.id.btnAdd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must be open after the tap and must close once a choice is clicked. idle then
        // lets the work of that choice finish.
        assertTrue(dialog.isShowing());
        dialog.findViewById(choice).performClick();
        assertFalse(dialog.isShowing());
        idle();
    }

    private static String paste(MainActivity a, String clip) {
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        // A null clip clears the clipboard, so the empty-clipboard message can be checked.
        if (clip == null) cm.clearPrimaryClip();
        else cm.setPrimaryClip(ClipData.newPlainText("link", clip));
        tapAdd(a, R.id.dlgClipboard);
        return text(a, R.id.statusText);
    }

    /** Picks a file of these bytes through the system picker; returns the status text. */
    private static String pickFile(MainActivity a, byte[] content) {
        tapAdd(a, R.id.dlgFile);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // The file choice must send a chooser that wraps ACTION_GET_CONTENT, and the result
        // delivered below answers that chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        Intent inner = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        // The URI ends with the byte count, so files of different sizes within one test map to
        // different registered streams.
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/" + content.length);
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        // RESULT_OK with the URI as data plays the picker handing back the chosen file.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return text(a, R.id.statusText);
    }

    @Test
    public void opensIdleWithAnEmptyOrARestoredServer() {
        MainActivity a = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(a.getString(R.string.state_idle), text(a, R.id.statusTitle));
        assertEquals(a.getString(R.string.state_idle_hint), text(a, R.id.statusText));
        assertEquals(a.getString(R.string.server_empty_title), text(a, R.id.serverTitle));
        assertEquals("+", text(a, R.id.btnAdd));
        assertEquals(View.GONE, a.findViewById(R.id.btnDelete).getVisibility());
        assertEquals(a.getString(R.string.connect), text(a, R.id.btnConnect));
        // Ends the first activity before the preference is written, so the second launch reads the
        // restored link from a fresh start.
        tearDown();

        app.getSharedPreferences("belledor", Context.MODE_PRIVATE).edit().putString("link", LINK).commit();
        a = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(a.getString(R.string.server_ready_title), text(a, R.id.serverTitle));
        // The hint shows the peer taken from the stored link, here SERVER's host and port.
        assertEquals("VK Calls · " + SERVER, text(a, R.id.serverHint));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnDelete).getVisibility());
    }

    @Test
    public void addsAServerFromTheClipboard() {
        MainActivity a = launch(null);
        // The link is cut out of the words around it on both sides before it is stored.
        assertEquals("Сервер добавлен — можно подключаться", paste(a, "Держи: " + LINK + " — это мой сервер"));
        assertEquals("VK Calls · " + SERVER, text(a, R.id.serverHint));
        assertEquals(LINK, savedLink());
    }

    @Test
    public void clipboardWithoutALinkGivesItsMessage() {
        MainActivity a = launch(null);
        assertEquals("Буфер обмена пуст", paste(a, null));
        assertEquals("В буфере нет текста", paste(a, " \n "));
        assertEquals("В буфере нет ссылки подключения", paste(a, "«привет»"));
        // After these failed pastes the test expects the stored value to be the empty string, not
        // null.
        assertEquals("", savedLink());
    }

    @Test
    public void linkExtraction() {
        MainActivity a = launch(null);
        // a line break inside the link is dropped
        int cut = LINK.indexOf("&dns");
        // The text before the link and the word after it sit on their own lines, and neither is
        // taken into the link.
        paste(a, "ссылка:\n" + LINK.substring(0, cut) + "\r\n" + LINK.substring(cut) + "\nконец");
        assertEquals(LINK, savedLink());
        // no marker: the text is import data, even after leading blanks
        String data = importLink("{\"peer\":\"10.1.2.3:443\",\"vk\":\"" + VK + "\"}").substring("vkturnproxy://import?data=".length());
        // Leading spaces and the tab are skipped, and the words after the data are left out. The
        // hint then shows the peer from the JSON.
        paste(a, "  \t" + data + " что-то ещё");
        assertEquals("vkturnproxy://import?data=" + data, savedLink());
        assertEquals("VK Calls · 10.1.2.3:443", text(a, R.id.serverHint));
    }

    @Test
    public void addsAServerFromAFileOrReturnsFocusOnCancel() {
        MainActivity a = launch(null);
        // The file's trailing newline does not end up in the stored link.
        assertEquals("Сервер добавлен — можно подключаться", pickFile(a, (LINK + "\n").getBytes(StandardCharsets.UTF_8)));
        assertEquals("VK Calls · " + SERVER, text(a, R.id.serverHint));
        assertEquals(LINK, savedLink());

        // Focus is moved to the connect button first, so the assertion below shows that cancelling
        // put focus back on "+".
        a.findViewById(R.id.btnConnect).requestFocus();
        tapAdd(a, R.id.dlgFile);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // The 200 ms idle lets a delayed focus change run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(a.findViewById(R.id.btnAdd).isFocused());
    }

    @Test
    public void fileReading() {
        MainActivity a = launch(null);
        assertEquals("Файл пуст", pickFile(a, new byte[0]));
        assertEquals("В файле нет ссылки подключения", pickFile(a, "«ничего»".getBytes(StandardCharsets.UTF_8)));
        // a UTF-8 BOM before import data
        String data = importLink("{\"peer\":\"bom.example:1\",\"vk\":\"" + VK + "\"}").substring("vkturnproxy://import?data=".length());
        // A UTF-8 BOM before the data does not stop the import, and the hint shows the JSON's
        // peer.
        pickFile(a, ("\uFEFF" + data).getBytes(StandardCharsets.UTF_8));
        assertEquals("VK Calls · bom.example:1", text(a, R.id.serverHint));
        // past the size cap nothing more is read
        byte[] big = new byte[300 * 1024 + LINK.length()];
        java.util.Arrays.fill(big, (byte) '~');
        System.arraycopy(LINK.getBytes(StandardCharsets.UTF_8), 0, big, 300 * 1024, LINK.length());
        assertEquals("В файле нет ссылки подключения", pickFile(a, big));
    }

    @Test
    public void deepLinkIsAddedOnlyWhenConfirmed() {
        MainActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Добавить сервер?", shadowOf(dialog).getTitle().toString());
        // Cancelling the prompt saves nothing and leaves the server card empty.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("", savedLink());
        assertEquals(a.getString(R.string.server_empty_title), text(a, R.id.serverTitle));

        // The same link delivered again through onNewIntent prompts again, since nothing was
        // saved.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LINK, savedLink());
        assertEquals("VK Calls · " + SERVER, text(a, R.id.serverHint));

        // the saved link again is only announced
        ShadowAlertDialog.reset();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Сервер добавлен — можно подключаться", text(a, R.id.statusText));
    }

    @Test
    public void deletesTheServer() {
        app.getSharedPreferences("belledor", Context.MODE_PRIVATE).edit().putString("link", LINK).commit();
        MainActivity a = launch(null);
        // With a stored link the delete button is visible; the tap clears the link and hides the
        // button again.
        a.findViewById(R.id.btnDelete).performClick();
        assertEquals("Сервер удалён", text(a, R.id.statusText));
        assertEquals(a.getString(R.string.server_empty_title), text(a, R.id.serverTitle));
        assertEquals(View.GONE, a.findViewById(R.id.btnDelete).getVisibility());
        assertEquals("", savedLink());
    }
}
