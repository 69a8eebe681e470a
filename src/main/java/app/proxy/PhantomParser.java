package app.proxy;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.util.Base64;

import config.ConfigApi;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PhantomParser {

    /**
     * Used only when "order" yields no usable key, and only keys present in uris are taken from
     * it.
     */
    public static final List<String> DEFAULT_ORDER = CollectionsKt.listOf(new String[]{"hy2", "cdn_direct", "reality"});

    public static ArrayList parse(String raw) throws JSONException {
        String fragment;
        String padding;
        String uriStr;
        String trim = StringsKt.trim(raw).toString();
        if (!isPhantomUrl(trim)) {
            throw new IllegalArgumentException("нужен aaxax-phantom://");
        }
        String sharePart = trim.substring("aaxax-phantom://".length());
        Intrinsics.checkNotNullExpressionValue(sharePart, "substring(...)");
        // If URL decoding throws, the raw text after '#' is used as the name instead.
        int hash = StringsKt.indexOf(sharePart, '#', 0, false);
        if (hash >= 0) {
            String decoded;
            try {
                String encoded = sharePart.substring(hash + 1);
                Intrinsics.checkNotNullExpressionValue(encoded, "substring(...)");
                decoded = URLDecoder.decode(encoded, "UTF-8");
            } catch (Throwable e) {
                decoded = null;
            }
            if (decoded == null) {
                decoded = sharePart.substring(hash + 1);
                Intrinsics.checkNotNullExpressionValue(decoded, "substring(...)");
            }
            fragment = StringsKt.trim(decoded).toString();
            sharePart = sharePart.substring(0, hash);
            Intrinsics.checkNotNullExpressionValue(sharePart, "substring(...)");
        } else {
            fragment = "";
        }
        int slash = StringsKt.indexOf(sharePart, '/', 0, false);
        if (slash >= 0) {
            sharePart = sharePart.substring(slash + 1);
            Intrinsics.checkNotNullExpressionValue(sharePart, "substring(...)");
        }
        String workPart = StringsKt.trim(sharePart).toString();
        // Padding count restores a multiple of four: length 10 gives (4 - 2) % 4 = 2, so "==", and
        // length 12 gives 0, so nothing is added.
        int missingPadding = (4 - (workPart.length() % 4)) % 4;
        if (missingPadding < 0) {
            throw new IllegalArgumentException(("Count 'n' must be non-negative, but was " + missingPadding + '.').toString());
        }
        if (missingPadding == 0) {
            padding = "";
        } else if (missingPadding != 1) {
            char[] padChars = new char[missingPadding];
            for (int i = 0; i < missingPadding; i++) {
                padChars[i] = '=';
            }
            padding = new String(padChars);
        } else {
            padding = "=";
        }
        String withPadding = workPart + padding;
        // Сначала с дополнением, затем исходная строка без него
        String blob = null;
        Throwable blobError;
        try {
            // Decoding is tried on the padded text with URL_SAFE, then on the unpadded text with
            // URL_SAFE and NO_PADDING. Only if both throw does parse fail, carrying the second error's message.
            blob = new String(Base64.decode(withPadding, Base64.URL_SAFE), Charsets.UTF_8);
            blobError = null;
        } catch (Throwable e) {
            blobError = e;
        }
        if (blobError != null) {
            try {
                blob = new String(Base64.decode(workPart, Base64.URL_SAFE | Base64.NO_PADDING), Charsets.UTF_8);
                blobError = null;
            } catch (Throwable e) {
                blobError = e;
            }
        }
        if (blobError != null) {
            throw new IllegalArgumentException("phantom blob: " + blobError.getMessage());
        }
        JSONObject root = new JSONObject(blob);
        JSONObject uris = root.optJSONObject("uris");
        if (uris == null) {
            throw new IllegalArgumentException("phantom: нет uris");
        }
        // Entries whose trimmed key or value is empty are dropped. The LinkedHashMap keeps the
        // iteration order of uris.keys(), which becomes the last-resort order.
        LinkedHashMap transports = new LinkedHashMap();
        Iterator<String> keys = uris.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Intrinsics.checkNotNullExpressionValue(key, "next(...)");
            String trimmedKey = StringsKt.trim(key).toString();
            String uriValue = uris.optString(key, "");
            Intrinsics.checkNotNullExpressionValue(uriValue, "optString(...)");
            String trimmedUri = StringsKt.trim(uriValue).toString();
            if (trimmedKey.length() > 0 && trimmedUri.length() > 0) {
                transports.put(trimmedKey, trimmedUri);
            }
        }
        if (transports.isEmpty()) {
            throw new IllegalArgumentException("phantom: пустой набор транспортов");
        }
        ArrayList order = new ArrayList();
        Set seen = new LinkedHashSet();
        JSONArray orderArray = root.optJSONArray("order");
        if (orderArray != null) {
            int length = orderArray.length();
            for (int i = 0; i < length; i++) {
                String entry = orderArray.optString(i, "");
                Intrinsics.checkNotNullExpressionValue(entry, "optString(...)");
                String trimmedEntry = StringsKt.trim(entry).toString();
                // seen removes repeats and unknown keys: ["hy2", "x", "hy2", "reality"] with x
                // absent from uris gives hy2 then reality.
                if (trimmedEntry.length() > 0 && transports.containsKey(trimmedEntry) && seen.add(trimmedEntry)) {
                    order.add(trimmedEntry);
                }
            }
        }
        if (order.isEmpty()) {
            for (String defaultKey : DEFAULT_ORDER) {
                if (transports.containsKey(defaultKey)) {
                    order.add(defaultKey);
                }
            }
        }
        if (order.isEmpty()) {
            Set keySet = transports.keySet();
            Intrinsics.checkNotNullExpressionValue(keySet, "<get-keys>(...)");
            order.addAll(keySet);
        }
        root.optInt("v", 1);
        if (StringsKt.isBlank(fragment)) {
            fragment = "Phantom";
        }
        ArrayList nodes = new ArrayList(order.size());
        Iterator orderIterator = order.iterator();
        while (orderIterator.hasNext()) {
            String key = (String) orderIterator.next();
            String uriValue = (String) transports.get(key);
            if (uriValue != null) {
                uriStr = StringsKt.trim(uriValue).toString();
            } else {
                uriStr = null;
            }
            // An empty URI becomes null and is skipped, so it produces no node.
            String uri = uriStr == null ? "" : uriStr;
            if (uri.length() == 0) {
                uri = null;
            }
            if (uri != null) {
                Node parsed;
                try {
                    // A URI that fails to parse is skipped rather than failing the whole link;
                    // parse throws only when no transport produced a node.
                    parsed = ConfigApi.parseNode(uri);
                } catch (Throwable e) {
                    parsed = null;
                }
                Node node = parsed;
                if (node != null) {
                    // The node gets a new name when its name is blank or does not contain "phantom"
                    // in any case; for example, fragment "Phantom" with key hy2
                    // gives "Phantom · hy2". All other fields are copied unchanged.
                    if (StringsKt.isBlank(node.name) || !StringsKt.contains(node.name, "phantom", true)) {
                        node = new Node(fragment + " · " + key, node.uuid, node.host, node.port, node.sni, node.pbk, node.sid, node.flow, node.fp, node.raw, node.network, node.security, node.path, node.hostHeader, node.mode, node.extraJson);
                    }
                    nodes.add(node);
                }
            }
        }
        if (!nodes.isEmpty()) {
            return nodes;
        }
        throw new IllegalArgumentException("phantom: нет разбираемых транспортов");
    }

    /**
     * Checked by parse before any decoding; raw must be non-null.
     */
    public static boolean isPhantomUrl(String raw) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        return StringsKt.startsWith(StringsKt.trim(raw).toString(), "aaxax-phantom://", true);
    }
}
