/*
 * Static access to the app's one preference store ("aaxax_secure", the same store that
 * ConfigClient.collectOrigins opens): the subscription source, the saved uuid and quota, the
 * routing settings, the mirrors, the control origins and the node list with its selection.
 */
package app.proxy;

import com.aaxax.vpn.R;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VpnHelper {

    /**
     * Double-checked locking. The fast path reads the volatile cachedPrefs without a lock. Only
     * the first caller, under the PrefsHolder.INSTANCE monitor, opens the store and copies the
     * legacy "aaxax" entries. So the migration runs at most once per process.
     */
    public static SharedPreferences prefs(Context ctx) {
        SharedPreferences sharedPreferences = PrefsHolder.cachedPrefs;
        if (sharedPreferences != null) {
            return sharedPreferences;
        }
        synchronized (PrefsHolder.INSTANCE) {
            if (PrefsHolder.cachedPrefs == null) {
                // The application context keeps the cached store from holding on to whichever
                // activity or service asked first.
                Context applicationContext = ctx.getApplicationContext();
                SharedPreferences opened = PrefsHolder.openSecure(applicationContext, "aaxax_secure");
                PrefsHolder.migrateLegacy(applicationContext, "aaxax", opened);
                // The store is published only after the migration has committed, so no thread sees
                // it without the legacy entries.
                PrefsHolder.cachedPrefs = opened;
            }
            return PrefsHolder.cachedPrefs;
        }
    }

    public static String getSubUrl(Context ctx) {
        return prefs(ctx).getString("sub", "");
    }

    public static String getSavedUuid(Context ctx) {
        return prefs(ctx).getString("uuid", "");
    }

    /**
     * readResponse stores this in milliseconds, converting from seconds. It is 0 when no quota has
     * been saved.
     */
    public static long getExpireAt(Context ctx) {
        return prefs(ctx).getLong("expire_at", 0L);
    }

    public static boolean isBypassRu(Context ctx) {
        return prefs(ctx).getBoolean("bypass_ru", false);
    }

    public static boolean isTlsFragmentEnabled(Context ctx) {
        return prefs(ctx).getBoolean("tls_fragment", false);
    }

    public static String getRoutingProfile(Context ctx) {
        return prefs(ctx).getString("routing_profile", "default");
    }

    public static void setSubMirrors(Context ctx, List<String> mirrors) {
        // Stored as a JSON array string, which readList parses back.
        prefs(ctx).edit().putString("sub_mirrors", new JSONArray(mirrors).toString()).apply();
    }

    /**
     * The saved sub URL's own origin when it is http(s), then each saved mirror, each followed by
     * path, without repeats.
     */
    public static List<String> buildSubUrlCandidates(Context ctx, String path) {
        ArrayList<String> bases = new ArrayList<>();
        Uri sub = Uri.parse(StringsKt.trim(getSubUrl(ctx)).toString());
        if ("http".equals(sub.getScheme()) || "https".equals(sub.getScheme())) {
            // The port is left out when the URL has none, because getPort returns -1 in that case.
            // Any path or query of the saved URL is dropped, and only the origin is kept.
            bases.add(sub.getScheme() + "://" + sub.getHost() + (sub.getPort() < 0 ? "" : ":" + sub.getPort()));
        }
        bases.addAll(readList(ctx, "sub_mirrors"));
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        for (String base : bases) {
            // Trailing slashes come off each base, so path should begin with "/". The
            // LinkedHashSet drops repeats but keeps the first-seen order.
            candidates.add(StringsKt.trimEnd(base, '/') + path);
        }
        return new ArrayList<>(candidates);
    }

    // The control_origins that applyConfig saved, else the built-in origin.
    public static List<String> getControlOrigins(Context ctx) {
        // A missing or damaged value also reads as empty here, so the built-in origin from
        // resources is used instead.
        List<String> origins = readList(ctx, "control_origins");
        return origins.isEmpty() ? CollectionsKt.listOf(ctx.getString(R.string.control_origin)) : origins;
    }

    private static List<String> readList(Context ctx, String key) {
        ArrayList<String> items = new ArrayList<>();
        try {
            // A missing key reads as "[]", which is an empty list. If parsing fails partway, the
            // items read before the fault are kept.
            JSONArray array = new JSONArray(prefs(ctx).getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                items.add(array.getString(i));
            }
        } catch (JSONException ignored) {
            // a damaged value counts as none
        }
        return items;
    }

    /**
     * Each saved node is a 16-element JSON array in the order of Node's constructor, and that
     * order must match saveNodes. A damaged entry ends the loop, and the nodes before it are still
     * returned.
     */
    public static List<Node> loadNodes(Context ctx) {
        ArrayList<Node> nodes = new ArrayList<>();
        try {
            JSONArray all = new JSONArray(prefs(ctx).getString("nodes", "[]"));
            for (int i = 0; i < all.length(); i++) {
                JSONArray f = all.getJSONArray(i);
                // key is not stored. The constructor rebuilds it from uuid, host and port.
                nodes.add(new Node(f.getString(0), f.getString(1), f.getString(2), f.getInt(3), f.getString(4), f.getString(5), f.getString(6), f.getString(7), f.getString(8), f.getString(9), f.getString(10), f.getString(11), f.getString(12), f.getString(13), f.getString(14), f.getString(15)));
            }
        } catch (JSONException ignored) {
            // a damaged list counts as empty
        }
        return nodes;
    }

    public static void saveNodes(Context ctx, List<Node> nodes) {
        JSONArray all = new JSONArray();
        for (Node n : nodes) {
            // The field order here is the one loadNodes reads back by index. port is the only
            // number.
            all.put(new JSONArray(CollectionsKt.listOf(new Object[]{n.name, n.uuid, n.host, n.port, n.sni, n.pbk, n.sid, n.flow, n.fp, n.raw, n.network, n.security, n.path, n.hostHeader, n.mode, n.extraJson})));
        }
        // apply writes to disk later, but it updates the in-memory store at once. So loadNodes in
        // the same process sees the new list straight away.
        prefs(ctx).edit().putString("nodes", all.toString()).apply();
    }

    // label follows Kotlin's default-argument mask; the one caller leaves it out (mask 384).
    public static void upsertSubscriptionDefaults(Context ctx, String url, List<Node> nodes, Node selected, long expireAt, long usedBytes, long totalBytes, String label, int mask) {
        // Replaces the whole saved list. selected must not be null, because its key becomes
        // selected_key.
        saveNodes(ctx, nodes);
        prefs(ctx).edit().putString("sub", url).putString("selected_key", selected.key).putLong("expire_at", expireAt).putLong("used_bytes", usedBytes).putLong("total_bytes", totalBytes).apply();
    }

    public static void saveSubscriptionRaw(Context ctx, String key, String rawUrl, String label, Object extra) {
        // key is saved as the selection, so it should be the key of a node in the saved list.
        prefs(ctx).edit().putString("sub", rawUrl).putString("selected_key", key).putString("sub_label", label).apply();
    }

    // The same POST that ConfigRequest kind 0 makes.
    public static JSONObject postJson(Context ctx, JSONObject body, HttpURLConnection conn, boolean flag) {
        // The cast assumes that ConfigRequest kind 0 returns a JSONObject from invoke.
        return (JSONObject) new ConfigRequest(ctx, body, 0).invoke(conn);
    }
}
