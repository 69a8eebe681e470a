/*
 * Static link and subscription logic. parseNode reads one vless:// or hysteria2:// (hy2://) link;
 * buildUrl writes a node back in that form. parse turns pasted text, a base64 blob of lines or a
 * subscription URL into nodes and saves them. readResponse and openConnection serve the
 * subscription fetch, which tries the URL and then its mirrors.
 */
package config;

import kotlin.collections.CollectionsKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.util.Base64;

import app.proxy.ConfigResult;
import app.proxy.ConnectionFetcher;
import app.proxy.Node;
import app.proxy.PhantomParser;
import app.proxy.TimedFetch;
import app.proxy.VpnHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class ConfigApi {

    public static Node parseNode(String uri) {
        String raw = StringsKt.trim(uri).toString();
        int schemeEnd = raw.indexOf("://");
        // Text without "://" gets an empty scheme and is rejected. The scheme match ignores case.
        String scheme = schemeEnd < 0 ? "" : raw.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
        boolean hy2 = scheme.equals("hysteria2") || scheme.equals("hy2");
        if (!hy2 && !scheme.equals("vless")) {
            // Only the first 40 characters of the link go into the message.
            throw new IllegalArgumentException("Неизвестная ссылка: " + StringsKt.take(raw, 40));
        }
        String rest = raw.substring(schemeEnd + 3);
        String name = "";
        // The fragment is cut off first, so a '?' or '@' inside the name does not split the link.
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            name = decode(rest.substring(hash + 1));
            rest = rest.substring(0, hash);
        }
        Map<String, String> query = new HashMap<>();
        int question = rest.indexOf('?');
        if (question >= 0) {
            for (String pair : rest.substring(question + 1).split("&")) {
                int eq = pair.indexOf('=');
                // Pairs with no '=' or with an empty name are skipped. A repeated name keeps its
                // last value.
                if (eq > 0) {
                    query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
            rest = rest.substring(0, question);
        }
        // Removes a slash before the query, as in "host:443/?type=tcp".
        rest = StringsKt.trimEnd(rest, '/');
        // With no '@', at is -1: uuid stays "" and the whole rest is the address.
        int at = rest.lastIndexOf('@');
        String uuid = at < 0 ? "" : decode(rest.substring(0, at));
        String address = rest.substring(at + 1);
        // The last ':' is taken, so a bracketed IPv6 host keeps its own colons. A port that is not
        // a number gives null and the link is rejected. The port range is not checked here;
        // isExcluded does that.
        int colon = address.lastIndexOf(':');
        Integer port = colon < 0 ? null : StringsKt.toIntOrNull(address.substring(colon + 1));
        String host = colon < 0 ? "" : address.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        if (StringsKt.isBlank(host) || port == null) {
            throw new IllegalArgumentException("В ссылке нет адреса");
        }
        // Hysteria links get network "hy2", which buildUrl reads back to choose its scheme.
        String network = hy2 ? "hy2" : query.getOrDefault("type", "");
        return new Node(name, uuid, host, port, query.getOrDefault("sni", ""), query.getOrDefault("pbk", ""), query.getOrDefault("sid", ""), query.getOrDefault("flow", ""), query.getOrDefault("fp", ""), raw, network, query.getOrDefault("security", ""), query.getOrDefault("path", ""), query.getOrDefault("host", ""), query.getOrDefault("mode", ""), query.getOrDefault("extra", ""));
    }

    /**
     * URLDecoder turns '+' into a space. A malformed %-escape makes it throw, and then the text is
     * kept as given.
     */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * URLEncoder writes a space as '+', which decode turns back into a space.
     */
    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The node as a link that parseNode reads back, with the routing choices as extra parameters. */
    public static String buildUrl(Node node, boolean bypassRu, boolean tlsFragment, String routingProfile) {
        StringBuilder url = new StringBuilder(node.network.equals("hy2") ? "hy2://" : "vless://");
        // A host containing ':' is IPv6. The brackets let parseNode's last-colon split find the
        // port.
        url.append(encode(node.uuid)).append('@').append(node.host.contains(":") ? "[" + node.host + "]" : node.host).append(':').append(node.port).append('?');
        String[] fields = {"type", node.network, "security", node.security, "sni", node.sni, "pbk", node.pbk, "sid", node.sid, "flow", node.flow, "fp", node.fp, "path", node.path, "host", node.hostHeader, "mode", node.mode, "extra", node.extraJson};
        // Fields come in name and value pairs. Empty values are left out, and parseNode defaults a
        // missing value to "", so the same field values come back.
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1].length() > 0) {
                url.append(fields[i]).append('=').append(encode(fields[i + 1])).append('&');
            }
        }
        // These routing parameters are always written. parseNode reads them into its query map,
        // but Node has no field for them, so they survive only in raw.
        url.append("bypass_ru=").append(bypassRu ? 1 : 0).append("&tls_fragment=").append(tlsFragment ? 1 : 0).append("&routing=").append(encode(routingProfile));
        // The '#' is written even when the name is empty, and parseNode then reads an empty name.
        return url.append('#').append(encode(node.name)).toString();
    }

    /** The app's own link schemes, such as aaxax-phantom:// and aaxax-one-key://. */
    public static boolean isNativeLink(String text) {
        String trimmed = StringsKt.trim(text).toString();
        // The prefix test ignores case.
        return StringsKt.startsWith(trimmed, "aaxax-", true) && trimmed.contains("://");
    }

    /** Other proxy links that are not keys and that parseNode does not read. */
    public static boolean isLegacyLink(String text) {
        String trimmed = StringsKt.trim(text).toString();
        return StringsKt.startsWith(trimmed, "vmess://", true) || StringsKt.startsWith(trimmed, "trojan://", true) || StringsKt.startsWith(trimmed, "ss://", true);
    }

    public static ConfigResult parse(Context ctx, String text) {
        String body = StringsKt.trim(text).toString();
        // A subscription URL is replaced by its fetched body. A fetch failure leaves parse as an
        // exception.
        if (StringsKt.startsWith(body, "http://", true) || StringsKt.startsWith(body, "https://", true)) {
            body = fetchSubscription(ctx, body);
        }
        // Text with no "://" is taken as base64. If decoding fails, it is kept as plain text.
        if (!body.contains("://")) {
            try {
                body = new String(Base64.decode(StringsKt.trim(body).toString(), Base64.DEFAULT), Charsets.UTF_8);
            } catch (IllegalArgumentException notBase64) {
                // plain text stays as it is
            }
        }
        ArrayList<Node> nodes = new ArrayList<>();
        // Splits on "\n" only. A trailing "\r" is removed by the trim.
        for (String line : body.split("\n")) {
            String link = StringsKt.trim(line).toString();
            try {
                // One phantom link can give several nodes.
                if (PhantomParser.isPhantomUrl(link)) {
                    nodes.addAll(PhantomParser.parse(link));
                } else if (!StringsKt.isBlank(link)) {
                    nodes.add(parseNode(link));
                }
            } catch (Exception skipped) {
                // a line that can't be read is left out
            }
        }
        // Reached when every line was blank or failed to parse. The saved list is then left
        // untouched.
        if (nodes.isEmpty()) {
            throw new IllegalArgumentException("Нет узлов в конфигурации");
        }
        // Replaces the whole saved list. selected_key is not changed here.
        VpnHelper.saveNodes(ctx, nodes);
        return new ConfigResult(nodes);
    }

    // The URL first, then the same path and query on each mirror; the first answer wins.
    private static String fetchSubscription(Context ctx, String url) {
        Uri uri = Uri.parse(url);
        String pathAndQuery = uri.getEncodedPath() + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
        // The given URL comes first. distinct drops the candidate built from the saved sub origin
        // when it is the same URL.
        List<String> candidates = CollectionsKt.distinct(CollectionsKt.plus(CollectionsKt.listOf(url), VpnHelper.buildSubUrlCandidates(ctx, pathAndQuery)));
        Exception last = null;
        for (String candidate : candidates) {
            String host = Uri.parse(candidate).getHost();
            try {
                // The candidate's own host is passed to ConnectionFetcher twice.
                return (String) new TimedFetch(candidate, null, 10000, 20000, new ConnectionFetcher(ctx, host, host)).call();
            } catch (Exception e) {
                last = e;
            }
        }
        // The list always holds url, so last is set here and is the error of the final candidate.
        throw sneakyThrow(last);
    }

    /** The body of a 2xx answer; saves the quota that a subscription-userinfo header gives. */
    public static String readResponse(Context ctx, String host, String sni, HttpURLConnection conn, boolean flag) {
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " от " + host + " (sni " + sni + ")");
            }
            // Example: "upload=10; download=20; total=100; expire=5" saves used_bytes 30,
            // total_bytes 100 and expire_at 5000. Parts without exactly one '=' are skipped.
            String userInfo = conn.getHeaderField("subscription-userinfo");
            if (userInfo != null) {
                Map<String, Long> values = new HashMap<>();
                for (String part : userInfo.split(";")) {
                    String[] pair = part.split("=");
                    if (pair.length == 2) {
                        // A value that is not a number throws NumberFormatException. That is not
                        // an IOException, so it propagates as it is.
                        values.put(StringsKt.trim(pair[0]).toString(), Long.valueOf(StringsKt.trim(pair[1]).toString()));
                    }
                }
                // Missing keys count as 0. expire is multiplied by 1000 to turn seconds into
                // milliseconds.
                VpnHelper.prefs(ctx).edit().putLong("used_bytes", values.getOrDefault("upload", 0L) + values.getOrDefault("download", 0L)).putLong("total_bytes", values.getOrDefault("total", 0L)).putLong("expire_at", values.getOrDefault("expire", 0L) * 1000).apply();
            }
            return TextStreamsKt.readText(new InputStreamReader(conn.getInputStream(), Charsets.UTF_8));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static HttpURLConnection openConnection(String url, Network network) {
        try {
            // A null network uses the default route. Otherwise the connection is bound to that
            // network.
            return (HttpURLConnection) (network == null ? new URL(url).openConnection() : network.openConnection(new URL(url)));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /** A node that can't be dialled: blank host or uuid, or a port outside 1 to 65535. */
    public static boolean isExcluded(Node node) {
        return StringsKt.isBlank(node.host) || StringsKt.isBlank(node.uuid) || node.port < 1 || node.port > 65535;
    }

    /**
     * Example: clamp(70000, 1, 65535) is 65535. min is assumed to be no more than max.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // Rethrows checked exceptions unchanged from a method that declares none.
    public static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased at run time, so the original exception is thrown unchanged.
        // The RuntimeException return type lets callers write "throw sneakyThrow(e)", which keeps
        // the compiler's flow checks.
        throw (T) thrown;
    }
}
