/*
 * Tells whether every saved node of one kind on one host is unreachable: each is measured by the
 * time to open a TCP connection through a socket the VPN service protects, so the probe bypasses
 * the tunnel.
 */
package app.proxy;

import kotlin.text.StringsKt;

import com.aaxax.vpn.AaxaxVpnService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

public abstract class FailoverProbe {

    public static Boolean isBlocked(AaxaxVpnService service, String host, FailoverKind kind) {
        boolean any = false;
        long best = Long.MAX_VALUE;
        for (Node node : VpnHelper.loadNodes(service)) {
            if (StringsKt.trim(node.host).toString().toLowerCase(Locale.ROOT).equals(host) && NodeRanker.classify(node) == kind) {
                any = true;
                best = Math.min(best, NodeRanker.score(measure(service, node), node));
            }
        }
        return any && best == Long.MAX_VALUE;
    }

    // Milliseconds to connect, or -1 on failure or after 3 s.
    public static long measure(AaxaxVpnService service, Node node) {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            service.protect(socket);
            socket.connect(new InetSocketAddress(node.host, node.port), 3000);
            return (System.nanoTime() - start) / 1000000;
        } catch (IOException | IllegalArgumentException e) {
            return -1;
        }
    }
}
