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
        String str;
        JSONObject jSONObjectOptJSONObject = root.optJSONObject("configuration");
        if (jSONObjectOptJSONObject == null) {
            jSONObjectOptJSONObject = new JSONObject();
        }
        ArrayList arrayList = new ArrayList();
        org.json.JSONArray jSONArrayOptJSONArray = jSONObjectOptJSONObject.optJSONArray("lines");
        if (jSONArrayOptJSONArray != null) {
            int length = jSONArrayOptJSONArray.length();
            for (int i = 0; i < length; i++) {
                String strOptString = jSONArrayOptJSONArray.optString(i);
                Intrinsics.checkNotNullExpressionValue(strOptString, "optString(...)");
                String strTrim = StringsKt.trim(strOptString).toString();
                if (strTrim.length() > 0) {
                    arrayList.add(strTrim);
                }
            }
        }
        ArrayList arrayList2 = new ArrayList();
        List<String> subMirrors = arrayList2;
        // mirrors sits at the root, not inside configuration; entries are kept only when non-empty
        // after trimming spaces and trailing slashes.
        org.json.JSONArray jSONArrayOptJSONArray2 = root.optJSONArray("mirrors");
        if (jSONArrayOptJSONArray2 != null) {
            int length2 = jSONArrayOptJSONArray2.length();
            for (int i2 = 0; i2 < length2; i2++) {
                String strOptString2 = jSONArrayOptJSONArray2.optString(i2);
                Intrinsics.checkNotNullExpressionValue(strOptString2, "optString(...)");
                String strTrimEnd = StringsKt.trimEnd(StringsKt.trim(strOptString2).toString(), '/');
                if (strTrimEnd.length() > 0) {
                    arrayList2.add(strTrimEnd);
                }
            }
        }
        // Mirrors are saved before the fallback below, so an empty mirrors array is stored as
        // empty while activeOrigin alone is used for the control origins.
        VpnHelper.setSubMirrors(ctx, subMirrors);
        if (arrayList2.isEmpty()) {
            subMirrors = CollectionsKt.listOf(activeOrigin);
        }
        ArrayList arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(subMirrors, 10));
        for (String str2 : subMirrors) {
            arrayList3.add(StringsKt.trimEnd(StringsKt.trim(str2).toString(), '/'));
        }
        ArrayList arrayList4 = new ArrayList();
        for (Object obj : arrayList3) {
            String it = (String) obj;
            if (StringsKt.startsWith(it, "http://", false) || StringsKt.startsWith(it, "https://", false)) {
                arrayList4.add(obj);
            }
        }
        List listTakeLast = CollectionsKt.takeLast(CollectionsKt.distinct(arrayList4), 8);
        VpnHelper.prefs(ctx).edit().putString("control_origins", new org.json.JSONArray(listTakeLast).toString()).apply();
        Intrinsics.checkNotNullParameter(activeOrigin, "origin");
        String strTrimEnd2 = StringsKt.trimEnd(StringsKt.trim(activeOrigin).toString(), '/');
        // The origin that served this config becomes last_good_control_origin only when it is
        // http(s).
        if (StringsKt.startsWith(strTrimEnd2, "http://", false) || StringsKt.startsWith(strTrimEnd2, "https://", false)) {
            VpnHelper.prefs(ctx).edit().putString("last_good_control_origin", strTrimEnd2).apply();
        }
        String strOptString3 = jSONObjectOptJSONObject.optString("subscription_url");
        Intrinsics.checkNotNullExpressionValue(strOptString3, "optString(...)");
        String strTrim2 = StringsKt.trim(strOptString3).toString();
        // A usable subscription URL needs an http(s) scheme and /sub/ or /user/; it is saved under
        // sub and parsed directly, and the inline lines are not used.
        if ((StringsKt.startsWith(strTrim2, "http://", false) || StringsKt.startsWith(strTrim2, "https://", false)) && (StringsKt.contains(strTrim2, "/sub/", false) || StringsKt.contains(strTrim2, "/user/", false))) {
            VpnHelper.prefs(ctx).edit().putString("sub", strTrim2).apply();
            return ConfigApi.parse(ctx, strTrim2);
        }
        // No usable subscription URL: parse the inline config lines instead.
        String strJoinToString = CollectionsKt.joinToString(arrayList, "\n", "", "", -1, "...", null);
        if (StringsKt.isBlank(strJoinToString)) {
            throw new IllegalArgumentException("Пустой /v1/config");
        }
        // sub is written only after parsing returns, so if parse throws, the previous sub value
        // stays.
        ConfigResult result = ConfigApi.parse(ctx, strJoinToString);
        // The source saved under sub is chosen in this order: an http(s) subscription URL lacking
        // /sub/ and /user/, then a one-key URL built from the saved uuid, then the current sub
        // URL, then the fixed session value.
        if (StringsKt.startsWith(strTrim2, "http://", false) || StringsKt.startsWith(strTrim2, "https://", false)) {
            str = strTrim2;
        } else if (!StringsKt.isBlank(VpnHelper.getSavedUuid(ctx))) {
            str = UrlBuilder.withPath("aaxax-one-key://", VpnHelper.getSavedUuid(ctx));
        } else {
            str = VpnHelper.getSubUrl(ctx);
            if (StringsKt.isBlank(str)) {
                str = "aaxax-one-key://session";
            }
        }
        Intrinsics.checkNotNullParameter(str, "src");
        VpnHelper.prefs(ctx).edit().putString("sub", str).apply();
        return result;
    }

    // True for access keys in the AAXAX- form; false for links and other config formats.
    public static final boolean isSupportedLink(String raw) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        String strTrim = StringsKt.trim(raw).toString();
        // The link checks come first, so a URL whose query holds a key is rejected before the key
        // search.
        if (StringsKt.startsWith(strTrim, "http://", true) || StringsKt.startsWith(strTrim, "https://", true) || StringsKt.startsWith(strTrim, "vless://", true)) {
            return false;
        }
        if (ConfigApi.isNativeLink(strTrim) || ConfigApi.isLegacyLink(strTrim)) {
            return false;
        }
        if (StringsKt.startsWith(strTrim, "AAXAX-", true)) {
            return true;
        }
        // The pattern search lets a key embedded in surrounding text count, such as one pasted
        // inside a sentence.
        return keyPattern.toPattern().matcher(strTrim).find();
    }

    // After three failures on the preferred origin, the preference is dropped.
    public static final void recordFailure(String origin) {
        // Only failures on the preferred origin, or failures when none is preferred, are counted;
        // others leave both streaks untouched. Each counted failure zeroes the success streak.
        if (Intrinsics.areEqual(activeOrigin, origin) || StringsKt.isBlank(activeOrigin)) {
            AtomicInteger atomicInteger = failureStreak;
            int iIncrementAndGet = atomicInteger.incrementAndGet();
            successStreak.set(0);
            if (iIncrementAndGet >= 3) {
                activeOrigin = "";
                atomicInteger.set(0);
            }
        }
    }

    // A different origin replaces the preferred one only after a second success.
    public static final void recordSuccess(String origin) {
        // z is true only when another origin is preferred. With A preferred and successStreak at
        // 0, one success on B leaves A in place and a second makes B preferred. The counter is
        // shared and not reset by a switch, so successes on A also count toward that threshold,
        // while a counted failure zeroes it.
        boolean z = !StringsKt.isBlank(activeOrigin) && !Intrinsics.areEqual(activeOrigin, origin);
        AtomicInteger atomicInteger = successStreak;
        if (!z) {
            activeOrigin = origin;
            failureStreak.set(0);
            atomicInteger.incrementAndGet();
        } else if (atomicInteger.incrementAndGet() >= 2) {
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
        String str;
        String string;
        String strTrim = StringsKt.trim(raw).toString();
        if (strTrim.length() == 0) {
            return null;
        }
        List listAsList;
        // With a colon, the input splits around the first colon, so the secret may
        // contain spaces. Otherwise it splits on the \s+ pattern, and parts beyond the second are
        // ignored.
        if (StringsKt.contains(strTrim, ":", false)) {
            int iIndexOf = StringsKt.indexOf(strTrim, ':', 0, false);
            listAsList = CollectionsKt.listOf(new String[]{StringsKt.trim(strTrim.substring(0, iIndexOf)).toString(), StringsKt.trim(strTrim.substring(iIndexOf + 1)).toString()});
        } else {
            Iterable iterable = new Regex("\\s+").split(strTrim, 0);
            ArrayList arrayList = new ArrayList();
            for (Object obj : iterable) {
                if (!StringsKt.isBlank((String) obj)) {
                    arrayList.add(obj);
                }
            }
            listAsList = arrayList;
        }
        if (listAsList.isEmpty()) {
            return null;
        }
        // The id is upper-cased with Locale.ROOT so the prefix check does not depend on the device
        // locale; then runs of dashes collapse to one, so a doubled dash becomes a single dash.
        String upperCase = ((String) listAsList.get(0)).toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
        String strReplace = StringsKt.replace(upperCase, '_', '-', false);
        Pattern patternCompile = Pattern.compile("-{2,}");
        Intrinsics.checkNotNullExpressionValue(patternCompile, "compile(...)");
        String strReplaceAll = patternCompile.matcher(strReplace).replaceAll("-");
        Intrinsics.checkNotNullExpressionValue(strReplaceAll, "replaceAll(...)");
        if (!StringsKt.startsWith(strReplaceAll, "AAXAX-", false)) {
            return null;
        }
        if (1 < listAsList.size()) {
            str = (String) listAsList.get(1);
        } else {
            str = null;
        }
        string = str != null ? StringsKt.trim(str).toString() : null;
        if (string == null) {
            string = "";
        }
        if (string.length() < 16) {
            return null;
        }
        return new ParsedKey(strReplaceAll, string);
    }

    public static final List<String> collectOrigins(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // The LinkedHashSet keeps first-seen order and drops repeats, so the start origin, control
        // origins and subscription candidates appear in that priority.
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        String str = activeOrigin;
        if (StringsKt.isBlank(str)) {
            // Opens the secure preferences once, with double-checked locking.
            PrefsHolder prefsHolder = PrefsHolder.INSTANCE;
            SharedPreferences sharedPreferences = PrefsHolder.cachedPrefs;
            if (sharedPreferences == null) {
                synchronized (prefsHolder) {
                    sharedPreferences = PrefsHolder.cachedPrefs;
                    if (sharedPreferences == null) {
                        // The application context is stored rather than the caller's. Migration
                        // runs before cachedPrefs is assigned, so a caller that finds the cache
                        // set gets migrated data.
                        Context applicationContext = ctx.getApplicationContext();
                        Intrinsics.checkNotNull(applicationContext);
                        sharedPreferences = PrefsHolder.openSecure(applicationContext, "aaxax_secure");
                        PrefsHolder.migrateLegacy(applicationContext, "aaxax", sharedPreferences);
                        PrefsHolder.cachedPrefs = sharedPreferences;
                    }
                }
            }
            String string = sharedPreferences.getString("last_good_control_origin", "");
            str = StringsKt.trim(string != null ? string : "").toString();
        }
        addOrigin(linkedHashSet, str);
        Iterator it = VpnHelper.getControlOrigins(ctx).iterator();
        while (it.hasNext()) {
            addOrigin(linkedHashSet, (String) it.next());
        }
        Iterator it2 = VpnHelper.buildSubUrlCandidates(ctx, "").iterator();
        while (it2.hasNext()) {
            addOrigin(linkedHashSet, (String) it2.next());
        }
        List<String> list = CollectionsKt.toList(linkedHashSet);
        if (StringsKt.isBlank(str)) {
            return list;
        }
        // A non-empty start origin is moved to the front and removed from the rest, so it appears
        // only once.
        List<String> list2 = CollectionsKt.listOf(str);
        ArrayList arrayList = new ArrayList();
        for (Object obj : list) {
            if (!Intrinsics.areEqual((String) obj, str)) {
                arrayList.add(obj);
            }
        }
        return CollectionsKt.plus(list2, arrayList);
    }

    /**
     * Null and non-http(s) values are skipped; a repeated value keeps the position of its first
     * insertion.
     */
    public static final void addOrigin(LinkedHashSet<String> linkedHashSet, String str) {
        if (str == null) {
            return;
        }
        String strTrim = StringsKt.trim(str).toString();
        if (strTrim == null) {
            return;
        }
        String strTrimEnd = StringsKt.trimEnd(strTrim, '/');
        if (strTrimEnd != null && (StringsKt.startsWith(strTrimEnd, "http://", false) || StringsKt.startsWith(strTrimEnd, "https://", false))) {
            linkedHashSet.add(strTrimEnd);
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

    public static final JSONObject readJsonResponse(HttpURLConnection c) throws IOException, org.json.JSONException {
        Object objCreateFailure;
        int responseCode = c.getResponseCode();
        // Non-2xx statuses read the error stream, which HttpURLConnection may return as null; text
        // then stays empty and the result starts as an empty object.
        InputStream errorStream = (200 <= responseCode && responseCode < 300) ? c.getInputStream() : c.getErrorStream();
        String text = null;
        if (errorStream != null) {
            try {
                text = TextStreamsKt.readText(new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8)));
            } catch (Throwable th) {
                CloseableKt.closeFinally(errorStream, th);
                throw th;
            }
            CloseableKt.closeFinally(errorStream, null);
        }
        if (text == null) {
            text = "";
        }
        try {
            String str = StringsKt.isBlank(text) ? "{}" : text;
            objCreateFailure = new JSONObject(str);
        } catch (Throwable th) {
            objCreateFailure = ResultKt.createFailure(th);
        }
        JSONObject jSONObject2 = (JSONObject) (objCreateFailure instanceof Result.Failure ? new JSONObject() : objCreateFailure);
        // For example, a 500 whose JSON body has no error field gains error HTTP 500, while a
        // body's own error value is kept.
        if ((200 > responseCode || responseCode >= 300) && !jSONObject2.has("error")) {
            jSONObject2.put("error", "HTTP " + responseCode);
        }
        // put replaces any _http field the body had, so this field always holds the real status
        // code.
        jSONObject2.put("_http", responseCode);
        return jSONObject2;
    }
}
