/*
 * Robolectric tests that drive ConfigClient against a local control server started from
 * stubs/control-sample.json. Each test first clears the static state that ConfigClient and
 * PrefsHolder keep across tests, so one test's active origin or streak counts cannot reorder
 * another's results. The tests cover key activation with failover across origins, update download
 * and its progress notification, streak-driven origin preference, the order of candidate origins,
 * handling of error statuses, the choice of subscription source, and telling keys from links.
 */
package app.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import control.ControlServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigClientTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String origin;

    @Before
    public void start() throws Exception {
        // These statics outlive a single test in the same JVM; a leftover activeOrigin, for
        // example, would move that origin to the front of collectOrigins.
        PrefsHolder.cachedPrefs = null;
        ConfigClient.activeOrigin = "";
        ConfigClient.failureStreak.set(0);
        ConfigClient.successStreak.set(0);
        // Port 0 lets the OS pick a free port, so the origin is built from the port the server
        // actually bound.
        server = ControlServer.start(0, new File("stubs/control-sample.json"));
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Binds a free port and closes the socket on leaving the try block, so the returned origin
     * points where nothing listens.
     */
    private static String deadOrigin() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    public void keyActivatesAgainstTheControlServer() throws Exception {
        String dead = deadOrigin();
        VpnHelper.prefs(ctx).edit().putString("control_origins", new JSONArray(List.of(dead, origin)).toString()).commit();
        ConfigResult result = ConfigClient.activateKey(ctx, "AAXAX-DEMO-0002 demo-secret-abcdefghij");
        assertEquals("cdn edge", result.nodes.get(0).name);
        assertEquals("cdn edge", VpnHelper.loadNodes(ctx).get(0).name);
        // The subscription URL is built on the origin that answered, with /sub/demo-0002 appended.
        assertEquals(origin + "/sub/demo-0002", VpnHelper.getSubUrl(ctx));
        assertEquals("7a1b2c3d-2222-4333-8444-a55566667777", VpnHelper.getSavedUuid(ctx));
        assertEquals(List.of(origin), VpnHelper.getControlOrigins(ctx));
        assertEquals(origin, VpnHelper.prefs(ctx).getString("last_good_control_origin", ""));
        assertEquals(origin, ConfigClient.activeOrigin);
        // A well-formed key with the wrong secret reaches the server and comes back as
        // IllegalStateException carrying the server's message.
        assertEquals("Неверный секрет ключа", assertThrows(IllegalStateException.class, () -> ConfigClient.activateKey(ctx, "AAXAX-DEMO-0002 wrong-secret-0123456")).getMessage());
        // "short" is under the 16 characters that parseKey needs, so the key is refused as
        // IllegalArgumentException instead of failing the secret check.
        assertEquals("Неверный ключ доступа", assertThrows(IllegalArgumentException.class, () -> ConfigClient.activateKey(ctx, "AAXAX-DEMO-0002 short")).getMessage());
    }

    @Test
    public void updateDownloadShowsItsProgress() throws Exception {
        JSONObject config = new JSONObject().put("update", new JSONObject().put("version", "1.10.52").put("url", origin + "/update/update-sample.apk"));
        File file = ConfigClient.downloadUpdate(ctx, config);
        assertEquals(Files.readString(new File("stubs/update-sample.apk").toPath()), Files.readString(file.toPath()));
        // The first recorded notification carries the progress; at the end its title reads 100%
        // and EXTRA_PROGRESS is 100.
        Notification shown = shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Загрузка обновления… 100%", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        // Lowering the offered version to 1.10.51 makes downloadUpdate return null instead of a
        // file.
        config.getJSONObject("update").put("version", "1.10.51");
        assertNull(ConfigClient.downloadUpdate(ctx, config));
    }

    @Test
    public void streaksMoveThePreferredOrigin() {
        // Trace: two successes in a row make b, the later one, active; after failures on a and b,
        // a single success on a does not replace b; two more failures on b clear the active origin
        // to "".
        ConfigClient.recordSuccess("http://a.invalid");
        ConfigClient.recordSuccess("http://b.invalid");
        assertEquals("http://b.invalid", ConfigClient.activeOrigin);
        ConfigClient.recordFailure("http://a.invalid");
        ConfigClient.recordFailure("http://b.invalid");
        ConfigClient.recordSuccess("http://a.invalid");
        assertEquals("http://b.invalid", ConfigClient.activeOrigin);
        ConfigClient.recordFailure("http://b.invalid");
        ConfigClient.recordFailure("http://b.invalid");
        assertEquals("", ConfigClient.activeOrigin);
    }

    @Test
    public void originsComeInTheirOrder() {
        VpnHelper.prefs(ctx).edit().putString("last_good_control_origin", "http://b.invalid").putString("control_origins", "[\"http://a.invalid\",\"ftp://x.invalid\",\"http://b.invalid/\"]")
                .putString("sub", "https://s.invalid:8443/sub/x").putString("sub_mirrors", "[\"http://m.invalid/\"]").commit();
        assertEquals(List.of("http://b.invalid", "http://a.invalid", "https://s.invalid:8443", "http://m.invalid"), ConfigClient.collectOrigins(ctx));
        ConfigClient.activeOrigin = "http://m.invalid";
        // With an active origin set it leads the list, the rest follow in stored order without the
        // last-good origin moving to the front, and the mirror, now a duplicate, appears only
        // once.
        assertEquals(List.of("http://m.invalid", "http://a.invalid", "http://b.invalid", "https://s.invalid:8443"), ConfigClient.collectOrigins(ctx));
    }

    @Test
    public void errorStatusesComeBackAsJsonOrThrow() throws Exception {
        // An activate call for an unknown public id comes back as the server's JSON with the
        // status added under "_http", not as an exception.
        JSONObject refused = (JSONObject) new TimedFetch(origin + "/v1/activate", null, 5000, 5000, new ConfigRequest(ctx, new JSONObject().put("public_id", "AAXAX-NO"), 0)).call();
        assertEquals("{\"error\":\"Неизвестный ключ\",\"_http\":401}", refused.toString());
        HttpURLConnection missing = (HttpURLConnection) new java.net.URL(origin + "/nothing").openConnection();
        assertEquals("{\"error\":\"Нет такого адреса\",\"_http\":404}", ConfigClient.readJsonResponse(missing).toString());
        // The config request, by contrast, turns the 401 into an IllegalArgumentException whose
        // message holds the status and the server's error text.
        TimedFetch config = new TimedFetch(origin + "/v1/config", null, 5000, 5000, new ConfigRequest(ctx, "bad-token"));
        assertEquals("config HTTP 401: Нужен токен", assertThrows(IllegalArgumentException.class, config::call).getMessage());
    }

    @Test
    public void applyConfigChoosesTheSubSource() throws Exception {
        JSONObject inline = new JSONObject().put("lines", new JSONArray(List.of("vless://u-1@127.0.0.1:1#A")));
        ConfigClient.applyConfig(ctx, new JSONObject().put("configuration", new JSONObject(inline.toString()).put("subscription_url", "https://s.invalid/plain")), origin);
        assertEquals("https://s.invalid/plain", VpnHelper.getSubUrl(ctx));
        VpnHelper.prefs(ctx).edit().putString("uuid", "u-9").commit();
        ConfigClient.applyConfig(ctx, new JSONObject().put("configuration", inline), origin);
        assertEquals("aaxax-one-key://u-9", VpnHelper.getSubUrl(ctx));
        // A config with no "configuration" object throws and, as the next line shows, leaves the
        // stored subscription URL as it was.
        assertThrows(IllegalArgumentException.class, () -> ConfigClient.applyConfig(ctx, new JSONObject(), origin));
        assertEquals("aaxax-one-key://u-9", VpnHelper.getSubUrl(ctx));
    }

    @Test
    public void keysAreToldFromLinks() {
        // Leading spaces, lower case and a "my key:" prefix still count as a key; a letter right
        // before AAXAX, a URL query or a link scheme does not.
        assertEquals(true, ConfigClient.isSupportedLink(" aaxax-ab-cd secret"));
        assertEquals(true, ConfigClient.isSupportedLink("my key: AAXAX-AB-CD"));
        assertEquals(false, ConfigClient.isSupportedLink("xAAXAX-AB-CD"));
        assertEquals(false, ConfigClient.isSupportedLink("https://h.invalid/?k=AAXAX-AB-CD"));
        assertEquals(false, ConfigClient.isSupportedLink("aaxax-phantom://AAXAX-AB-CD"));
        assertEquals(false, ConfigClient.isSupportedLink("vmess://AAXAX-AB-CD"));
        // Normalizing turns "_" into "-", collapses "--", upper-cases the id and drops the " : "
        // separator, while the secret keeps its inner spaces.
        assertEquals(new ParsedKey("AAXAX-AB-CD", "secret with spaces 1"), ConfigClient.parseKey("aaxax_ab--cd : secret with spaces 1"));
        // Here the secret stops at the first space, so " extra" is not part of it.
        assertEquals(new ParsedKey("AAXAX-AB", "0123456789abcdef"), ConfigClient.parseKey("AAXAX-AB  0123456789abcdef extra"));
        // A 15-character secret fails where 16 passes, a missing secret fails, and an id without
        // the AAXAX prefix fails.
        assertNull(ConfigClient.parseKey("AAXAX-AB 0123456789abcde"));
        assertNull(ConfigClient.parseKey("AAXAX-AB"));
        assertNull(ConfigClient.parseKey("KEY-AB 0123456789abcdef"));
    }
}
