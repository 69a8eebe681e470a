/*
 * Static control-server logic shared across the app. applyConfig turns a fetched config into
 * stored mirrors, control origins and a subscription source, and returns the parsed result.
 * parseKey and isSupportedLink recognize access keys. recordFailure and recordSuccess move the
 * process-wide preferred origin, which collectOrigins puts first in the order of origins to try.
 * readJsonResponse turns any HTTP response into JSON tagged with its status.
 */
package app.proxy;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import config.ConfigApi;

import util.UrlBuilder;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class ConfigClient {
    public static final AtomicInteger failureStreak = new AtomicInteger(0);
    public static final AtomicInteger successStreak = new AtomicInteger(0);
    /**
     * An empty value means no preferred origin; collectOrigins then starts from the saved last
     * good origin instead.
     */
    public static volatile String activeOrigin = "";
    /**
     * Matches the key prefix in any case, followed by two or more dash-joined groups of letters
     * and digits, only where no letter or digit comes right before it.
     */
    public static final Regex keyPattern = new Regex("(?i)(?<![a-z0-9])AAXAX-[A-Z0-9]+(?:-[A-Z0-9]+)+");

    public static final ConfigResult applyConfig(Context ctx, JSONObject root, String activeOrigin) {
        String src;
        JSONObject configuration = root.optJSONObject("configuration");
        if (configuration == null) {
            configuration = new JSONObject();
        }
        ArrayList lines = new ArrayList();
        org.json.JSONArray lineArray = configuration.optJSONArray("lines");
        if (lineArray != null) {
            int lineCount = lineArray.length();
            for (int i = 0; i < lineCount; i++) {
                String rawLine = lineArray.optString(i);
                Intrinsics.checkNotNullExpressionValue(rawLine, "optString(...)");
                String line = StringsKt.trim(rawLine).toString();
                if (line.length() > 0) {
                    lines.add(line);
                }
            }
        }
        ArrayList mirrors = new ArrayList();
        List<String> subMirrors = mirrors;
        // mirrors sits at the root, not inside configuration; entries are kept only when non-empty
        // after trimming spaces and trailing slashes.
        org.json.JSONArray mirrorArray = root.optJSONArray("mirrors");
        if (mirrorArray != null) {
            int mirrorCount = mirrorArray.length();
            for (int j = 0; j < mirrorCount; j++) {
                String rawMirror = mirrorArray.optString(j);
                Intrinsics.checkNotNullExpressionValue(rawMirror, "optString(...)");
                String mirror = StringsKt.trimEnd(StringsKt.trim(rawMirror).toString(), '/');
                if (mirror.length() > 0) {
                    mirrors.add(mirror);
                }
            }
        }
        // Mirrors are saved before the fallback below, so an empty mirrors array is stored as
        // empty while activeOrigin alone is used for the control origins.
        VpnHelper.setSubMirrors(ctx, subMirrors);
        if (mirrors.isEmpty()) {
            subMirrors = CollectionsKt.listOf(activeOrigin);
        }
        ArrayList trimmedOrigins = new ArrayList(CollectionsKt.collectionSizeOrDefault(subMirrors, 10));
        for (String origin : subMirrors) {
            trimmedOrigins.add(StringsKt.trimEnd(StringsKt.trim(origin).toString(), '/'));
        }
        ArrayList httpOrigins = new ArrayList();
        for (Object obj : trimmedOrigins) {
            String origin = (String) obj;
            if (StringsKt.startsWith(origin, "http://", false) || StringsKt.startsWith(origin, "https://", false)) {
                httpOrigins.add(obj);
            }
        }
        List controlOrigins = CollectionsKt.takeLast(CollectionsKt.distinct(httpOrigins), 8);
        VpnHelper.prefs(ctx).edit().putString("control_origins", new org.json.JSONArray(controlOrigins).toString()).apply();
        Intrinsics.checkNotNullParameter(activeOrigin, "origin");
        String servedOrigin = StringsKt.trimEnd(StringsKt.trim(activeOrigin).toString(), '/');
        // The origin that served this config becomes last_good_control_origin only when it is
        // http(s).
        if (StringsKt.startsWith(servedOrigin, "http://", false) || StringsKt.startsWith(servedOrigin, "https://", false)) {
            VpnHelper.prefs(ctx).edit().putString("last_good_control_origin", servedOrigin).apply();
        }
        String rawSubscriptionUrl = configuration.optString("subscription_url");
        Intrinsics.checkNotNullExpressionValue(rawSubscriptionUrl, "optString(...)");
        String subscriptionUrl = StringsKt.trim(rawSubscriptionUrl).toString();
        // A usable subscription URL needs an http(s) scheme and /sub/ or /user/; it is saved under
        // sub and parsed directly, and the inline lines are not used.
        if ((StringsKt.startsWith(subscriptionUrl, "http://", false) || StringsKt.startsWith(subscriptionUrl, "https://", false)) && (StringsKt.contains(subscriptionUrl, "/sub/", false) || StringsKt.contains(subscriptionUrl, "/user/", false))) {
            VpnHelper.prefs(ctx).edit().putString("sub", subscriptionUrl).apply();
            return ConfigApi.parse(ctx, subscriptionUrl);
        }
        // No usable subscription URL: parse the inline config lines instead.
        String inlineConfig = CollectionsKt.joinToString(lines, "\n", "", "", -1, "...", null);
        if (StringsKt.isBlank(inlineConfig)) {
            throw new IllegalArgumentException("Пустой /v1/config");
        }
        // sub is written only after parsing returns, so if parse throws, the previous sub value
        // stays.
        ConfigResult result = ConfigApi.parse(ctx, inlineConfig);
        // The source saved under sub is chosen in this order: an http(s) subscription URL lacking
        // /sub/ and /user/, then a one-key URL built from the saved uuid, then the current sub
        // URL, then the fixed session value.
        if (StringsKt.startsWith(subscriptionUrl, "http://", false) || StringsKt.startsWith(subscriptionUrl, "https://", false)) {
            src = subscriptionUrl;
        } else if (!StringsKt.isBlank(VpnHelper.getSavedUuid(ctx))) {
            src = UrlBuilder.withPath("aaxax-one-key://", VpnHelper.getSavedUuid(ctx));
        } else {
            src = VpnHelper.getSubUrl(ctx);
            if (StringsKt.isBlank(src)) {
                src = "aaxax-one-key://session";
            }
        }
        Intrinsics.checkNotNullParameter(src, "src");
        VpnHelper.prefs(ctx).edit().putString("sub", src).apply();
        return result;
    }

    // True for access keys in the AAXAX- form; false for links and other config formats.
    public static final boolean isSupportedLink(String raw) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        String trimmed = StringsKt.trim(raw).toString();
        // The link checks come first, so a URL whose query holds a key is rejected before the key
        // search.
        if (StringsKt.startsWith(trimmed, "http://", true) || StringsKt.startsWith(trimmed, "https://", true) || StringsKt.startsWith(trimmed, "vless://", true)) {
            return false;
        }
        if (ConfigApi.isNativeLink(trimmed) || ConfigApi.isLegacyLink(trimmed)) {
            return false;
        }
        if (StringsKt.startsWith(trimmed, "AAXAX-", true)) {
            return true;
        }
        // The pattern search lets a key embedded in surrounding text count, such as one pasted
        // inside a sentence.
        return keyPattern.toPattern().matcher(trimmed).find();
    }

    // After three failures on the preferred origin, the preference is dropped.
    public static final void recordFailure(String origin) {
        // Only failures on the preferred origin, or failures when none is preferred, are counted;
        // others leave both streaks untouched. Each counted failure zeroes the success streak.
        if (Intrinsics.areEqual(activeOrigin, origin) || StringsKt.isBlank(activeOrigin)) {
            int failures = failureStreak.incrementAndGet();
            successStreak.set(0);
            if (failures >= 3) {
                activeOrigin = "";
                failureStreak.set(0);
            }
        }
    }

    // A different origin replaces the preferred one only after a second success.
    public static final void recordSuccess(String origin) {
        // otherPreferred is true only when another origin is preferred. With A preferred and
        // successStreak at 0, one success on B leaves A in place and a second makes B preferred.
        // The counter is shared and not reset by a switch, so successes on A also count toward
        // that threshold, while a counted failure zeroes it.
        boolean otherPreferred = !StringsKt.isBlank(activeOrigin) && !Intrinsics.areEqual(activeOrigin, origin);
        if (!otherPreferred) {
            activeOrigin = origin;
            failureStreak.set(0);
            successStreak.incrementAndGet();
        } else if (successStreak.incrementAndGet() >= 2) {
            activeOrigin = origin;
            failureStreak.set(0);
        }
    }

    /**
     * Returns null unless the first part normalizes to start with the key prefix and the second
     * part is at least 16 characters long; an id with only a 15-character secret, or with no
     * second part at all, gives null.
     */
    public static final ParsedKey parseKey(String raw) {
        String secretPart;
        String secret;
        String trimmed = StringsKt.trim(raw).toString();
        if (trimmed.length() == 0) {
            return null;
        }
        List parts;
        // With a colon, the input splits around the first colon, so the secret may
        // contain spaces. Otherwise it splits on the \s+ pattern, and parts beyond the second are
        // ignored.
        if (StringsKt.contains(trimmed, ":", false)) {
            int colon = StringsKt.indexOf(trimmed, ':', 0, false);
            parts = CollectionsKt.listOf(new String[]{StringsKt.trim(trimmed.substring(0, colon)).toString(), StringsKt.trim(trimmed.substring(colon + 1)).toString()});
        } else {
            Iterable pieces = new Regex("\\s+").split(trimmed, 0);
            ArrayList nonBlank = new ArrayList();
            for (Object obj : pieces) {
                if (!StringsKt.isBlank((String) obj)) {
                    nonBlank.add(obj);
                }
            }
            parts = nonBlank;
        }
        if (parts.isEmpty()) {
            return null;
        }
        // The id is upper-cased with Locale.ROOT so the prefix check does not depend on the device
        // locale; then runs of dashes collapse to one, so a doubled dash becomes a single dash.
        String upperId = ((String) parts.get(0)).toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperId, "toUpperCase(...)");
        String dashed = StringsKt.replace(upperId, '_', '-', false);
        Pattern dashRuns = Pattern.compile("-{2,}");
        Intrinsics.checkNotNullExpressionValue(dashRuns, "compile(...)");
        String publicId = dashRuns.matcher(dashed).replaceAll("-");
        Intrinsics.checkNotNullExpressionValue(publicId, "replaceAll(...)");
        if (!StringsKt.startsWith(publicId, "AAXAX-", false)) {
            return null;
        }
        if (1 < parts.size()) {
            secretPart = (String) parts.get(1);
        } else {
            secretPart = null;
        }
        secret = secretPart != null ? StringsKt.trim(secretPart).toString() : null;
        if (secret == null) {
            secret = "";
        }
        if (secret.length() < 16) {
            return null;
        }
        return new ParsedKey(publicId, secret);
    }

    public static final List<String> collectOrigins(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // The LinkedHashSet keeps first-seen order and drops repeats, so the start origin, control
        // origins and subscription candidates appear in that priority.
        LinkedHashSet origins = new LinkedHashSet();
        String startOrigin = activeOrigin;
        if (StringsKt.isBlank(startOrigin)) {
            // Opens the secure preferences once, with double-checked locking.
            PrefsHolder prefsHolder = PrefsHolder.INSTANCE;
            SharedPreferences prefs = PrefsHolder.cachedPrefs;
            if (prefs == null) {
                synchronized (prefsHolder) {
                    prefs = PrefsHolder.cachedPrefs;
                    if (prefs == null) {
                        // The application context is stored rather than the caller's. Migration
                        // runs before cachedPrefs is assigned, so a caller that finds the cache
                        // set gets migrated data.
                        Context applicationContext = ctx.getApplicationContext();
                        Intrinsics.checkNotNull(applicationContext);
                        prefs = PrefsHolder.openSecure(applicationContext, "aaxax_secure");
                        PrefsHolder.migrateLegacy(applicationContext, "aaxax", prefs);
                        PrefsHolder.cachedPrefs = prefs;
                    }
                }
            }
            String savedOrigin = prefs.getString("last_good_control_origin", "");
            startOrigin = StringsKt.trim(savedOrigin != null ? savedOrigin : "").toString();
        }
        addOrigin(origins, startOrigin);
        Iterator controlOrigins = VpnHelper.getControlOrigins(ctx).iterator();
        while (controlOrigins.hasNext()) {
            addOrigin(origins, (String) controlOrigins.next());
        }
        Iterator candidates = VpnHelper.buildSubUrlCandidates(ctx, "").iterator();
        while (candidates.hasNext()) {
            addOrigin(origins, (String) candidates.next());
        }
        List<String> collected = CollectionsKt.toList(origins);
        if (StringsKt.isBlank(startOrigin)) {
            return collected;
        }
        // A non-empty start origin is moved to the front and removed from the rest, so it appears
        // only once.
        List<String> first = CollectionsKt.listOf(startOrigin);
        ArrayList rest = new ArrayList();
        for (Object obj : collected) {
            if (!Intrinsics.areEqual((String) obj, startOrigin)) {
                rest.add(obj);
            }
        }
        return CollectionsKt.plus(first, rest);
    }

    /**
     * Null and non-http(s) values are skipped; a repeated value keeps the position of its first
     * insertion.
     */
    public static final void addOrigin(LinkedHashSet<String> origins, String origin) {
        if (origin == null) {
            return;
        }
        String trimmed = StringsKt.trim(origin).toString();
        if (trimmed == null) {
            return;
        }
        String withoutSlash = StringsKt.trimEnd(trimmed, '/');
        if (withoutSlash != null && (StringsKt.startsWith(withoutSlash, "http://", false) || StringsKt.startsWith(withoutSlash, "https://", false))) {
            origins.add(withoutSlash);
        }
    }

    /**
     * Sends the key to each origin of collectOrigins in turn: POST /v1/activate gives a token and
     * the uuid, GET /v1/config with that token gives the config, which applyConfig applies. The
     * first origin that serves it wins; each that fails is recorded, and the last error is thrown.
     */
    public static final ConfigResult activateKey(Context ctx, String raw) throws Exception {
        ParsedKey key = parseKey(raw);
        if (key == null) {
            throw new IllegalArgumentException("Неверный ключ доступа");
        }
        JSONObject body = new JSONObject().put("public_id", key.publicId).put("secret", key.secret);
        Exception last = new IllegalStateException("Нет адреса сервера");
        JSONObject config = null;
        ConfigResult result = null;
        for (String origin : collectOrigins(ctx)) {
            try {
                JSONObject answer = (JSONObject) new TimedFetch(UrlBuilder.withPath(origin, "/v1/activate"), null, 10000, 20000, new ConfigRequest(ctx, body, 1)).call();
                int status = answer.optInt("_http");
                String token = answer.optString("token");
                if (status < 200 || status >= 300 || StringsKt.isBlank(token)) {
                    throw new IllegalStateException(answer.optString("error", "HTTP " + status));
                }
                VpnHelper.prefs(ctx).edit().putString("uuid", answer.optString("uuid")).apply();
                config = (JSONObject) new TimedFetch(UrlBuilder.withPath(origin, "/v1/config"), null, 10000, 20000, new ConfigRequest(ctx, token)).call();
                result = applyConfig(ctx, config, origin);
                recordSuccess(origin);
                break;
            } catch (Exception e) {
                recordFailure(origin);
                last = e;
            }
        }
        if (result == null) {
            throw last;
        }
        result.update = downloadUpdate(ctx, config);
        return result;
    }

    // Downloads the config's update into the cache when its version differs from the app's.
    public static final File downloadUpdate(Context ctx, JSONObject root) throws Exception {
        JSONObject update = root.optJSONObject("update");
        String version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        if (update == null || StringsKt.isBlank(update.optString("url")) || update.optString("version").equals(version)) {
            return null;
        }
        File file = new File(ctx.getCacheDir(), "update.apk");
        return (File) new TimedFetch(update.optString("url"), null, 10000, 60000, new UpdateDownload(ctx, file)).call();
    }

    public static final JSONObject readJsonResponse(HttpURLConnection connection) throws IOException, org.json.JSONException {
        Object parsed;
        int responseCode = connection.getResponseCode();
        // Non-2xx statuses read the error stream, which HttpURLConnection may return as null; text
        // then stays empty and the result starts as an empty object.
        InputStream stream = (200 <= responseCode && responseCode < 300) ? connection.getInputStream() : connection.getErrorStream();
        String text = null;
        if (stream != null) {
            try {
                text = TextStreamsKt.readText(new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)));
            } catch (Throwable th) {
                CloseableKt.closeFinally(stream, th);
                throw th;
            }
            CloseableKt.closeFinally(stream, null);
        }
        if (text == null) {
            text = "";
        }
        try {
            String json = StringsKt.isBlank(text) ? "{}" : text;
            parsed = new JSONObject(json);
        } catch (Throwable th) {
            parsed = ResultKt.createFailure(th);
        }
        JSONObject result = (JSONObject) (parsed instanceof Result.Failure ? new JSONObject() : parsed);
        // For example, a 500 whose JSON body has no error field gains error HTTP 500, while a
        // body's own error value is kept.
        if ((200 > responseCode || responseCode >= 300) && !result.has("error")) {
            result.put("error", "HTTP " + responseCode);
        }
        // put replaces any _http field the body had, so this field always holds the real status
        // code.
        result.put("_http", responseCode);
        return result;
    }
}
