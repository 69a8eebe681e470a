/*
 * Tests for NodeRanker's staged choice of failover nodes, its classification of nodes into
 * FailoverKind, its latency score and its node key. Every node is built by parsing a vless link
 * through ConfigApi.parseNode, and pickBest takes the node list, the current node and a Kotlin
 * Function2 of host and kind that returns true to veto a candidate. The pickBest tests go stage by
 * stage: other kinds on the current host, then a CF edge whose SNI matches the current one, then
 * one node per other host.
 */
package app.proxy;

import kotlin.jvm.functions.Function2;

import static org.junit.Assert.assertEquals;

import config.ConfigApi;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class NodeRankerTest {
    /**
     * Raw Function2 because the Kotlin function type is used from Java without type arguments;
     * this one vetoes nothing.
     */
    private static final Function2 NO_VETO = (host, kind) -> false;

    private static Node node(String link) {
        return ConfigApi.parseNode("vless://" + link);
    }

    /**
     * Vetoes every host for one kind, much as a failed probe of that kind would.
     */
    private static Function2 veto(FailoverKind vetoed) {
        return (host, kind) -> kind == vetoed;
    }

    @Test
    public void pickBestWalksItsStages() {
        Node current = node("u@127.0.0.1:1?type=xhttp&security=tls#aaxax-o");
        Node q = node("u@127.0.0.1:2?type=xhttp&security=tls#aaxax-q");
        Node p = node("u@127.0.0.1:3?type=xhttp&security=tls#aaxax-p");
        Node sameHostReality = node("u@127.0.0.1:4?type=tcp&security=reality#r");
        // same-host kinds after the current one, the probe's veto moving on to the next kind
        assertEquals(Collections.singletonList(q), NodeRanker.pickBest(Arrays.asList(current, q, p), current, NO_VETO));
        // Vetoing AAXAX_Q skips q although it comes before p in the list, so p, the next kind on
        // the same host, is chosen.
        assertEquals(Collections.singletonList(p), NodeRanker.pickBest(Arrays.asList(current, q, p), current, veto(FailoverKind.AAXAX_Q)));
        // only the same host is left: the catch-all pool prefers REALITY
        assertEquals(Collections.singletonList(sameHostReality), NodeRanker.pickBest(Arrays.asList(current, q, sameHostReality), current, veto(FailoverKind.AAXAX_Q)));
        // one node per other host, the best of each by kind order, then port
        Node far5 = node("u@far.invalid:5?type=tcp&security=reality#r");
        Node far9 = node("u@far.invalid:9?type=tcp&security=reality#r");
        Node farEdge = node("u@far.invalid:1?type=ws&security=tls#r");
        Node other = node("u@other.invalid:7?type=tcp&security=reality#r");
        // far9, farEdge and far5 share a host; REALITY beats the ws/tls edge despite port 1, and
        // port 5 beats port 9, giving far5, and then comes other.invalid's single node.
        assertEquals(Arrays.asList(far5, other), NodeRanker.pickBest(Arrays.asList(current, far9, farEdge, far5, other), current, NO_VETO));
        // excluded and copies of the current node never come back
        assertEquals(Collections.emptyList(), NodeRanker.pickBest(Arrays.asList(current, node("@127.0.0.1:2#aaxax-q"), current), current, NO_VETO));
    }

    @Test
    public void cfEdgeStagePrefersTheCurrentSni() {
        Node current = node("u@127.0.0.1:1?type=tcp&security=reality&sni=A.invalid#r");
        Node edgeB = node("u@e1.invalid:443?type=xhttp&security=tls&sni=b.invalid#e");
        Node edgeA = node("u@e2.invalid:443?type=xhttp&security=tls&sni=a.invalid#e");
        List nodes = Arrays.asList(current, edgeB, edgeA);
        // The current SNI A.invalid matches edgeA's a.invalid regardless of case, so edgeA alone
        // is returned.
        assertEquals(Collections.singletonList(edgeA), NodeRanker.pickBest(nodes, current, NO_VETO));
        // With CF_EDGE vetoed the SNI stage is skipped and each edge host gives one node.
        assertEquals(Arrays.asList(edgeB, edgeA), NodeRanker.pickBest(nodes, current, veto(FailoverKind.CF_EDGE)));
        Node edgeC = node("u@e3.invalid:443?type=xhttp&security=tls&sni=c.invalid#e");
        // With no edge matching the SNI both edges come back, edgeB before edgeC although edgeC is
        // listed first.
        assertEquals(Arrays.asList(edgeB, edgeC), NodeRanker.pickBest(Arrays.asList(current, edgeC, edgeB), current, NO_VETO));
    }

    @Test
    public void classifyReadsNamePathAddressAndPort() {
        assertEquals(FailoverKind.CDN_DIRECT, NodeRanker.classify(node("u@127.0.0.1:1?type=xhttp&security=tls#my-cdn-direct")));
        assertEquals(FailoverKind.AAXAX_H, NodeRanker.classify(node("u@127.0.0.1:1?type=xhttp&security=tls&path=%2Faaxax-h%2Fx#n")));
        assertEquals(FailoverKind.AAXAX_O2, NodeRanker.classify(node("u@127.0.0.1:2096?type=xhttp&security=tls#n")));
        assertEquals(FailoverKind.AAXAX_F, NodeRanker.classify(node("u@127.0.0.1:1?type=xhttp&security=tls&fp=Firefox#n")));
        assertEquals(FailoverKind.AAXAX_O, NodeRanker.classify(node("u@127.0.0.1:1?type=xhttp&security=tls#n")));
        assertEquals(FailoverKind.CF_EDGE, NodeRanker.classify(node("u@127.0.0.256:2096?type=xhttp&security=tls#n")));
        assertEquals(FailoverKind.AAXAX_P, NodeRanker.classify(node("u@h.invalid:1?type=tcp#AAXAX_P")));
        assertEquals(FailoverKind.CDN_DIRECT, NodeRanker.classify(node("u@127.0.0.1:1?type=tcp#cdn")));
        assertEquals(FailoverKind.CF_EDGE, NodeRanker.classify(node("u@h.invalid:1?type=tcp#cdn")));
        // With no type or security the node counts as REALITY; type=xhttp alone gives
        // XHTTP_REALITY.
        assertEquals(FailoverKind.REALITY, NodeRanker.classify(node("u@h.invalid:1#n")));
        assertEquals(FailoverKind.XHTTP_REALITY, NodeRanker.classify(node("u@h.invalid:1?type=xhttp#n")));
        assertEquals(FailoverKind.OTHER, NodeRanker.classify(node("u@h.invalid:1?type=ws&security=tls#n")));
        // Port 0 drops the node to OTHER even though its name would otherwise mark it as aaxax-o.
        assertEquals(FailoverKind.OTHER, NodeRanker.classify(node("u@h.invalid:0#aaxax-o")));
    }

    @Test
    public void scoreAndNodeKey() {
        Node reality = node("u@Host.invalid:443#n");
        // A negative latency scores Long.MAX_VALUE, so such a node ranks below any measured one.
        assertEquals(Long.MAX_VALUE, NodeRanker.score(-1, reality));
        // Worked number: a REALITY node at 50 ms scores 100000 + 80000 + 50 = 180050, while the
        // node with an empty uuid scores only its 50.
        assertEquals(100000 + 8 * 10000 + 50, NodeRanker.score(50, reality));
        assertEquals(50, NodeRanker.score(50, node("@h.invalid:443#n")));
        // The key lower-cases host, path, fingerprint and mode, and fills in "/", "chrome" and
        // "auto" when they are absent; %2FP decodes to /P before it is lower-cased.
        assertEquals("host.invalid|443|/|chrome|auto", NodeRanker.nodeKey(reality));
        assertEquals("h.invalid|1|/p|firefox|packet", NodeRanker.nodeKey(node("u@h.invalid:1?path=%2FP&fp=FireFox&mode=packet#n")));
    }
}
