/*
 * Robolectric tests of importing nodes through ConfigApi.parse, which accepts plain links,
 * aaxax-phantom bundles, base64 blobs and subscription URLs, and saves what it parses so that
 * VpnHelper.loadNodes returns the same nodes. The tests also cover fetching a subscription with
 * fallback to a mirror and saving its quota, the buildUrl and parseNode round trip,
 * PhantomParser's ordering and errors, and the move of legacy preferences into the secure store.
 * Each test clears PrefsHolder's cached prefs so it reads the current store.
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import app.proxy.Node;
import app.proxy.PhantomParser;
import app.proxy.PrefsHolder;
import app.proxy.VpnHelper;

import com.sun.net.httpserver.HttpServer;

import control.ControlServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigApiTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        PrefsHolder.cachedPrefs = null;
    }

    /**
     * Wraps JSON as URL-safe base64 without padding; the fragment "My%20Phantom" decodes to the
     * "My Phantom" prefix of each node name.
     */
    private static String phantom(String json) {
        return "aaxax-phantom://" + Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8)) + "#My%20Phantom";
    }

    private static List<String> names(List<Node> nodes) {
        List<String> names = new ArrayList<>();
        for (Node node : nodes) {
            names.add(node.name);
        }
        return names;
    }

    @Test
    public void parseImportsLinksPhantomsAndBase64Blobs() {
        // The "not a link" line is skipped, and the phantom expands into one node per transport in
        // its uris.
        String text = "vless://u-1@127.0.0.1:8443?type=xhttp&security=tls&sni=s.invalid&extra=%7B%7D#One\n"
                + "not a link\n"
                + "hy2://pass@127.0.0.1:8444?sni=h.invalid#Two\n"
                + phantom("{\"uris\":{\"reality\":\"vless://u-3@127.0.0.1:8445#x\",\"hy2\":\"hy2://p@127.0.0.1:8446#y\"}}");
        List<Node> nodes = ConfigApi.parse(ctx, text).nodes;
        // With no "order" field the phantom's nodes come out hy2 before reality, each named "My
        // Phantom · " plus its transport key.
        assertEquals(List.of("One", "Two", "My Phantom · hy2", "My Phantom · reality"), names(nodes));
        // extra=%7B%7D is URL-decoded to "{}" before it is kept as extraJson.
        assertEquals("xhttp|tls|s.invalid|{}", nodes.get(0).network + "|" + nodes.get(0).security + "|" + nodes.get(0).sni + "|" + nodes.get(0).extraJson);
        // For hy2 the network is "hy2" and the password before "@" is stored in the uuid field.
        assertEquals("hy2|pass|h.invalid", nodes.get(1).network + "|" + nodes.get(1).uuid + "|" + nodes.get(1).sni);
        assertEquals(names(nodes), names(VpnHelper.loadNodes(ctx)));
        // The whole input is one base64 string; parse decodes it and reads the link inside.
        String blob = Base64.getEncoder().encodeToString("vless://u-9@127.0.0.1:1#Blob\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("Blob"), names(ConfigApi.parse(ctx, blob).nodes));
        // A trojan link alone gives no parsed nodes, so parse throws the empty-configuration
        // message.
        assertEquals("Нет узлов в конфигурации", assertThrows(IllegalArgumentException.class, () -> ConfigApi.parse(ctx, "trojan://x@h.invalid:1")).getMessage());
    }

    @Test
    public void subscriptionFallsBackToAMirrorAndSavesTheQuota() throws Exception {
        HttpServer server = ControlServer.start(0, new File("stubs/control-sample.json"));
        int dead;
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = socket.getLocalPort();
        }
        try {
            // The mirror points at the live control server, while the subscription URL below uses
            // a port where nothing listens.
            VpnHelper.setSubMirrors(ctx, List.of("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
            // The first fetch fails on the dead port, and the nodes still arrive through the
            // mirror.
            List<Node> nodes = ConfigApi.parse(ctx, "http://127.0.0.1:" + dead + "/sub/demo-0002").nodes;
            assertEquals(List.of("cdn edge"), names(nodes));
            // The quota comes from the response: 3145728 is 3 × 1024 × 1024 bytes used and
            // 10737418240 is 10 × 1024³ bytes in total.
            assertEquals(3145728, VpnHelper.prefs(ctx).getLong("used_bytes", 0));
            assertEquals(10737418240L, VpnHelper.prefs(ctx).getLong("total_bytes", 0));
            assertEquals(1924992000000L, VpnHelper.getExpireAt(ctx));
            // An unknown subscription on a live server throws IOException instead of returning an
            // empty list.
            assertThrows(java.io.IOException.class, () -> ConfigApi.parse(ctx, "http://127.0.0.1:" + server.getAddress().getPort() + "/sub/none"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void buildUrlIsReadBackByParseNode() {
        // The name holds "#" and the path holds a space, so the round trip also checks that both
        // are escaped and read back.
        Node node = new Node("Name #1", "u-1", "127.0.0.1", 443, "s.invalid", "pk", "01", "xtls-rprx-vision", "chrome", "", "xhttp", "reality", "/p q", "h.invalid", "packet-up", "{\"a\":1}");
        String url = ConfigApi.buildUrl(node, true, false, "ru");
        Node back = ConfigApi.parseNode(url);
        // Every field must come back equal, and parseNode keeps the exact URL it was given as raw.
        assertEquals(List.of(node.name, node.uuid, node.host, node.port, node.sni, node.pbk, node.sid, node.flow, node.fp, url, node.network, node.security, node.path, node.hostHeader, node.mode, node.extraJson),
                List.of(back.name, back.uuid, back.host, back.port, back.sni, back.pbk, back.sid, back.flow, back.fp, back.raw, back.network, back.security, back.path, back.hostHeader, back.mode, back.extraJson));
        // A vmess scheme and a link without a port are both rejected.
        assertThrows(IllegalArgumentException.class, () -> ConfigApi.parseNode("vmess://u@h.invalid:1"));
        assertThrows(IllegalArgumentException.class, () -> ConfigApi.parseNode("vless://u@h.invalid"));
    }

    @Test
    public void phantomOrderDefaultsAndErrors() throws Exception {
        String uris = "\"uris\":{\"reality\":\"vless://u@127.0.0.1:1#r\",\"hy2\":\"hy2://p@127.0.0.1:2#phantom-own\",\"zz\":\"vless://u@127.0.0.1:3#z\"}";
        // Order entries are followed as given: the unknown "x" and the repeated "reality" are
        // ignored, and hy2, being unlisted, is left out.
        assertEquals(List.of("My Phantom · reality", "My Phantom · zz"), names(PhantomParser.parse(phantom("{" + uris + ",\"order\":[\"reality\",\"x\",\"reality\",\"zz\"]}"))));
        // When the order names no known transport, every transport is used; the hy2 link keeps its
        // own fragment name "phantom-own".
        assertEquals(List.of("phantom-own", "My Phantom · reality"), names(PhantomParser.parse(phantom("{" + uris + ",\"order\":[\"x\"]}"))));
        assertEquals(List.of("My Phantom · zz"), names(PhantomParser.parse(phantom("{\"uris\":{\"zz\":\"vless://u@127.0.0.1:3#z\",\"bad\":\"ss://x\"}}"))));
        assertEquals("phantom: нет uris", assertThrows(IllegalArgumentException.class, () -> PhantomParser.parse(phantom("{}"))).getMessage());
        // If no transport parses, the phantom as a whole fails with its own message.
        assertEquals("phantom: нет разбираемых транспортов", assertThrows(IllegalArgumentException.class, () -> PhantomParser.parse(phantom("{\"uris\":{\"a\":\"ss://x\"}}"))).getMessage());
        assertEquals("нужен aaxax-phantom://", assertThrows(IllegalArgumentException.class, () -> PhantomParser.parse("vless://u@h.invalid:1")).getMessage());
    }

    @Test
    public void legacyStoreMovesIntoTheSecureOne() {
        // The legacy store holds sub, uuid and expire_at, while the secure store already has its
        // own sub.
        ctx.getSharedPreferences("aaxax", Context.MODE_PRIVATE).edit().putString("sub", "old").putString("uuid", "u-1").putLong("expire_at", 7).commit();
        ctx.getSharedPreferences("aaxax_secure", Context.MODE_PRIVATE).edit().putString("sub", "new").commit();
        // The secure store's "new" wins over the legacy "old", while uuid and expire_at, which
        // only the legacy store holds, are carried over.
        assertEquals("new", VpnHelper.getSubUrl(ctx));
        assertEquals("u-1", VpnHelper.getSavedUuid(ctx));
        assertEquals(7, VpnHelper.getExpireAt(ctx));
        // After the move the legacy store is left empty.
        assertEquals(Collections.emptyMap(), ctx.getSharedPreferences("aaxax", Context.MODE_PRIVATE).getAll());
    }
}
