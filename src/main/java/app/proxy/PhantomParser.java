package app.proxy;

import android.util.Base64;

import config.ConfigApi;
import k1.h;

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
    public static final List<String> DEFAULT_ORDER = R0.j_2.b0(new String[]{"hy2", "cdn_direct", "reality"});

    public static ArrayList parse(String raw) throws JSONException {
        String fragment;
        String sep;
        String uriStr;
        String trim = h.q1(raw).toString();
        if (!isPhantomUrl(trim)) {
            throw new IllegalArgumentException("нужен aaxax-phantom://");
        }
        String sharePart = trim.substring("aaxax-phantom://".length());
        d1.g_2.d(sharePart, "substring(...)");
        // If URL decoding throws, the raw text after '#' is used as the name instead.
        int hash = h.Y0(sharePart, '#', false, 6);
        if (hash >= 0) {
            String decoded;
            try {
                String encoded = sharePart.substring(hash + 1);
                d1.g_2.d(encoded, "substring(...)");
                decoded = URLDecoder.decode(encoded, "UTF-8");
            } catch (Throwable e) {
                decoded = null;
            }
            if (decoded == null) {
                decoded = sharePart.substring(hash + 1);
                d1.g_2.d(decoded, "substring(...)");
            }
            fragment = h.q1(decoded).toString();
            sharePart = sharePart.substring(0, hash);
            d1.g_2.d(sharePart, "substring(...)");
        } else {
            fragment = "";
        }
        int slash = h.Y0(sharePart, '/', false, 6);
        if (slash >= 0) {
            sharePart = sharePart.substring(slash + 1);
            d1.g_2.d(sharePart, "substring(...)");
        }
        String workPart = h.q1(sharePart).toString();
        // Padding count restores a multiple of four: length 10 gives (4 - 2) % 4 = 2, so "==", and
        // length 12 gives 0, so nothing is added.
        int missingPadding = (4 - (workPart.length() % 4)) % 4;
        if (missingPadding < 0) {
            throw new IllegalArgumentException(("Count 'n' must be non-negative, but was " + missingPadding + '.').toString());
        }
        if (missingPadding == 0) {
            sep = "";
        } else if (missingPadding != 1) {
            char padChar = "=".charAt(0);
            char[] padChars = new char[missingPadding];
            for (int i = 0; i < missingPadding; i++) {
                padChars[i] = padChar;
            }
            sep = new String(padChars);
        } else {
            sep = "=";
        }
        String withPadding = workPart + sep;
        // Сначала с дополнением, затем исходная строка без него
        String blob = null;
        Throwable blobError;
        try {
            // Decoding is tried on the padded text with flag 8, then on the unpadded text with
            // flag 9. Only if both throw does parse fail, carrying the second error's message.
            blob = new String(Base64.decode(withPadding, 8), k1.a_2.a);
            blobError = null;
        } catch (Throwable e) {
            blobError = e;
        }
        if (blobError != null) {
            try {
                blob = new String(Base64.decode(workPart, 9), k1.a_2.a);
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
            d1.g_2.d(key, "next(...)");
            String trimmedKey = h.q1(key).toString();
            String uriValue = uris.optString(key, "");
            d1.g_2.d(uriValue, "optString(...)");
            String trimmedUri = h.q1(uriValue).toString();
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
                d1.g_2.d(entry, "optString(...)");
                String trimmedEntry = h.q1(entry).toString();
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
            d1.g_2.d(keySet, "<get-keys>(...)");
            order.addAll(keySet);
        }
        root.optInt("v", 1);
        if (h.a1(fragment)) {
            fragment = "Phantom";
        }
        ArrayList nodes = new ArrayList(order.size());
        Iterator orderIterator = order.iterator();
        while (orderIterator.hasNext()) {
            String key = (String) orderIterator.next();
            String uriValue = (String) transports.get(key);
            if (uriValue != null) {
                uriStr = h.q1(uriValue).toString();
            } else {
                uriStr = null;
            }
            // An empty URI becomes null and is skipped, so it produces no node.
            String uri = uriStr == null ? "" : uriStr;
            if (uri.length() == 0) {
                uri = null;
            }
            if (uri != null) {
                Object parsed;
                try {
                    // A URI that fails to parse is skipped rather than failing the whole link;
                    // parse throws only when no transport produced a node.
                    parsed = ConfigApi.parseNode(uri);
                } catch (Throwable e) {
                    parsed = null;
                }
                Node node = (Node) parsed;
                if (node != null) {
                    // The node gets a new name when h.a1 holds for its name or h.T0(name,
                    // "phantom", true) does not hold; for example, fragment "Phantom" with key hy2
                    // gives "Phantom · hy2". All other fields are copied unchanged.
                    if (h.a1(node.name) || !h.T0(node.name, "phantom", true)) {
                        String suffix = key;
                        node = new Node(fragment + " · " + suffix, node.uuid, node.host, node.port, node.sni, node.pbk, node.sid, node.flow, node.fp, node.raw, node.network, node.security, node.path, node.hostHeader, node.mode, node.extraJson);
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
        d1.g_2.e(raw, "raw");
        return k1.p_2.R0(h.q1(raw).toString(), "aaxax-phantom://", true);
    }
}
