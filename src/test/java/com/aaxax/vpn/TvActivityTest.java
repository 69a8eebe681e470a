/*
 * Robolectric tests of TvActivity driven through its view binding: typing links and pressing add,
 * tapping rows, the long-press file picker, and connect with VPN consent, failover and disconnect.
 * settle() runs the worker pool, the main looper and any started services in turn, because
 * Robolectric only records startService calls and work hops between the worker thread and the main
 * thread. Each test starts from cleared prefs cache, empty active origin and a stopped VPN state,
 * since these are statics shared across tests.
 */
package com.aaxax.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import app.proxy.AppState;
import app.proxy.ConfigClient;
import app.proxy.PrefsHolder;
import app.proxy.VpnHelper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {
    private ActivityController<TvActivity> controller;
    private TvActivity activity;

    @Before
    public void start() {
        // Static state would otherwise carry a running flag or origin over from an earlier test.
        PrefsHolder.cachedPrefs = null;
        ConfigClient.activeOrigin = "";
        AppState.running.set(false);
        // setup() takes the activity through create, start and resume, so the binding and list
        // exist.
        controller = Robolectric.buildActivity(TvActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Three rounds because each stage can queue work for the next: a worker task posts to the main
     * thread, the main thread starts the service, and the service may hand work back to the
     * worker.
     */
    private void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            // Waiting on an empty task's future blocks until the worker reaches it, behind the
            // work queued before it.
            AppState.worker.submit(() -> { }).get();
            // Advancing the clock 400 ms also fires delayed posts such as the 300 ms reconnect.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            Intent started;
            while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
                // Robolectric only records the start; building the service and calling
                // startCommand makes it actually run.
                Robolectric.buildService(AaxaxVpnService.class, started).create().startCommand(0, 1);
            }
        }
    }

    private void type(String text) throws Exception {
        activity.binding.input.setText(text);
        activity.binding.add.performClick();
        settle();
    }

    private String row(int index) {
        // The index is the row's position among the RecyclerView's laid-out children.
        return ((TextView) activity.binding.list.getChildAt(index).findViewById(R.id.node_name)).getText().toString();
    }

    @Test
    public void typedLinkImportsAndSurvivesRestart() throws Exception {
        type("vless://u-1@127.0.0.1:8443?type=tcp#First");
        assertEquals("Загружено узлов: 1", activity.binding.status.getText().toString());
        // The first activity is destroyed and a fresh one built; the row it shows must come from
        // saved nodes, not from the old instance.
        activity = controller.pause().stop().destroy().get();
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        assertEquals(1, activity.binding.list.getChildCount());
        assertEquals("First", row(0));
    }

    @Test
    public void tapSavesTheNodeOnBothPaths() throws Exception {
        // Two links on separate lines give two rows; the second tap covers the path with no
        // subscription URL.
        type("vless://u-1@127.0.0.1:8443#First\nvless://u-2@127.0.0.1:8444#Second");
        activity.binding.list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the real RecyclerView rebinds rows on its next layout pass
        assertEquals("Ключ: Second", activity.binding.status.getText().toString());
        assertTrue(activity.binding.list.getChildAt(1).isSelected());
        // With no subscription set, the tapped node's rebuilt link becomes the source, starting
        // with its host and port and then a query.
        assertTrue(VpnHelper.getSubUrl(activity).startsWith("vless://u-2@127.0.0.1:8444?"));

        // With a subscription URL set, tapping a row leaves that URL alone, records the node's
        // uuid@host:port as selected_key and keeps used_bytes at 5.
        VpnHelper.prefs(activity).edit().putString("sub", "https://sub.aaxax.invalid/sub/a").putLong("used_bytes", 5).commit();
        activity.binding.list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the real RecyclerView rebinds rows on its next layout pass
        assertEquals("https://sub.aaxax.invalid/sub/a", VpnHelper.getSubUrl(activity));
        assertEquals("u-1@127.0.0.1:8443", VpnHelper.prefs(activity).getString("selected_key", ""));
        assertEquals(5, VpnHelper.prefs(activity).getLong("used_bytes", 0));
        assertTrue(activity.binding.list.getChildAt(0).isSelected());
    }

    @Test
    public void longPressPicksAFileThatImports() throws Exception {
        // A long press on add opens the document picker instead of reading the input field.
        activity.binding.add.performLongClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertArrayEquals(new String[]{"text/*", "application/json", "application/octet-stream", "application/x-aaxax-subscription", "*/*"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        File file = File.createTempFile("nodes", ".txt");
        Files.writeString(file.toPath(), "hy2://secret@127.0.0.1:8444?sni=a.invalid#Hy");
        // The picker result hands back a file Uri, and the import then runs through settle().
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
        assertEquals("Hy", row(0));
    }

    @Test
    public void badInputReachesTheStatusLine() throws Exception {
        // Whitespace alone gives no nodes, and the error goes both to the status line and to
        // AppState.lastError.
        type("   ");
        assertEquals("Нет узлов в конфигурации", activity.binding.status.getText().toString());
        assertEquals("Нет узлов в конфигурации", AppState.lastError);
        activity.binding.add.performLongClick();
        // A Uri for a file that does not exist yields the read-failure message in the status line.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/nonexistent/file"))));
        assertEquals("Не удалось прочитать файл", activity.binding.status.getText().toString());
    }

    @Test
    public void connectFailsOverToTheReachableNodeAndStops() throws Exception {
        try (ServerSocket open = new ServerSocket(0); ServerSocket closed = new ServerSocket(0)) {
            // The closed socket's port is left with nothing listening, so the first node fails
            // while the open socket still accepts connections for the second.
            closed.close();
            // The names place both nodes on one host as kinds aaxax-o then aaxax-q, the order in
            // which failover tries them.
            type("vless://u-1@127.0.0.1:" + closed.getLocalPort() + "#aaxax-o closed\nvless://u-2@127.0.0.1:" + open.getLocalPort() + "#aaxax-q open");
            activity.binding.connect.performClick();
            ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
            // Approving the consent screen with RESULT_OK lets the service start; the null data is
            // enough for this result.
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
            settle();
            assertTrue(AppState.running.get());
            // The reachable second row ends up selected and the button switches to its disconnect
            // label.
            assertTrue(activity.binding.list.getChildAt(1).isSelected());
            assertEquals("Отключить", activity.binding.connect.getText().toString());
            activity.binding.connect.performClick();
            settle();
            assertFalse(AppState.running.get());
            assertEquals("Подключить", activity.binding.connect.getText().toString());
        }
    }

    @Test
    public void tapWhileRunningReconnectsAfter300Ms() throws Exception {
        type("vless://u-1@127.0.0.1:8443#First");
        // running is set directly so the tap takes the reconnect path without a real connection.
        AppState.running.set(true);
        activity.binding.list.getChildAt(0).performClick();
        // At 299 ms no service has started yet; one more millisecond reaches the 300 ms delay and
        // the service start appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(AaxaxVpnService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
