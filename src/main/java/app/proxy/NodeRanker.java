/*
 * Chooses which candidate nodes to fail over to when the current node stops working. pickBest
 * first drops the current node and excluded nodes. It then tries several stages in turn: same-host
 * nodes of kinds in kindOrder, then CF_EDGE candidates, then one node per other host, and finally
 * a catch-all pool. A probe callback can veto a same-host kind or the CF_EDGE stage. classify maps
 * a node to a FailoverKind, nodeKey gives an identity string used to skip copies of the current
 * node, and score turns latency and kind into one sortable number.
 */
package app.proxy;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import config.ConfigApi;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/** Выбор соседнего узла для переключения, когда текущий узел не работает.
 *  Исключённые узлы отбрасываются. */
public abstract class NodeRanker {

    /**
     * Failover sequence walked by pickBest; the position of the current node's kind in this list
     * decides which kinds are tried on its own host.
     */
    public static final List<FailoverKind> kindOrder = CollectionsKt.listOf(new FailoverKind[]{
            FailoverKind.AAXAX_O, FailoverKind.AAXAX_O2, FailoverKind.AAXAX_Q,
            FailoverKind.AAXAX_P, FailoverKind.AAXAX_F, FailoverKind.CDN_DIRECT,
            FailoverKind.AAXAX_H});
    /**
     * Shared comparator used by every sorting step in pickBest and filterByKind, built once in the
     * static block below.
     */
    public static final NodeComparator ordering;

    static {
        // The chain is a PrimaryComparator wrapped three times in NodeComparator, with codes 4, 5
        // and 6.
        PrimaryComparator primary = new PrimaryComparator(1);
        NodeComparator second = new NodeComparator(primary, 4);
        NodeComparator third = new NodeComparator(second, 5);
        ordering = new NodeComparator(third, 6);
    }

    /** Ключ узла: хост, порт, путь, отпечаток и режим, без учёта регистра. */
    public static String nodeKey(Node node) {
        // Each field is lowercased with Locale.ROOT so keys do not depend on the device locale.
        // The fields are joined with "|" in the order host, port, path, fp, mode. When path, fp or
        // mode is blank, "/", "chrome" or "auto" is used instead.
        String path = node.path;
        String pathOrRoot = StringsKt.isBlank(path) ? "/" : path;
        Locale locale = Locale.ROOT;
        String pathKey = pathOrRoot.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(pathKey, "toLowerCase(...)");
        String fp = node.fp;
        String fpKey = (StringsKt.isBlank(fp) ? "chrome" : fp).toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(fpKey, "toLowerCase(...)");
        String mode = node.mode;
        String modeKey = (StringsKt.isBlank(mode) ? "auto" : mode).toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(modeKey, "toLowerCase(...)");
        String hostKey = StringsKt.trim(node.host).toString().toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(hostKey, "toLowerCase(...)");
        return hostKey + "|" + node.port + "|" + pathKey + "|" + fpKey + "|" + modeKey;
    }

    /**
     * Requires a non-null current node. An empty list yields the shared empty list. A one-element
     * list is returned unchanged, even if that element is the current or an excluded node; the
     * filtering below only runs for two or more.
     */
    public static List pickBest(List list, Node current, Function2 probe) {
        Intrinsics.checkNotNullParameter(current, "current");
        List emptyList = CollectionsKt.emptyList();
        if (list.isEmpty()) {
            return emptyList;
        }
        if (list.size() == 1) {
            return list;
        }
        String currentHost = StringsKt.trim(current.host).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(currentHost, "toLowerCase(...)");
        FailoverKind currentKind = classify(current);
        // others keeps candidates whose raw differs from current.raw and that ConfigApi.isExcluded
        // rejects. Every later stage draws only from others, so if nothing remains the result is
        // empty.
        ArrayList others = new ArrayList();
        for (Object obj : list) {
            if (!Intrinsics.areEqual(((Node) obj).raw, current.raw)) {
                Node candidate = (Node) obj;
                if (!ConfigApi.isExcluded(candidate)) {
                    others.add(obj);
                }
            }
        }
        if (others.isEmpty()) {
            return emptyList;
        }
        // requiredOrder is derived from kindOrder plus CF_EDGE, REALITY and XHTTP_REALITY, and is
        // used only by the per-host comparator chain further down.
        List extraKinds = CollectionsKt.listOf(new FailoverKind[]{FailoverKind.CF_EDGE, FailoverKind.REALITY, FailoverKind.XHTTP_REALITY});
        List requiredOrder = CollectionsKt.plus(kindOrder, extraKinds);
        // A kind outside kindOrder (CF_EDGE, REALITY, XHTTP_REALITY, OTHER) gives idx -1, so the
        // whole list is walked. Otherwise the kinds after idx are walked.
        int idx = kindOrder.indexOf(currentKind);
        Iterable kinds = idx >= 0 ? CollectionsKt.drop(kindOrder, idx + 1) : kindOrder;
        Iterator kindIterator = kinds.iterator();
        while (kindIterator.hasNext()) {
            FailoverKind kind = (FailoverKind) kindIterator.next();
            // The first non-empty same-host group is returned unless probe returns true for that
            // host and kind; true makes the loop move on to the next kind.
            List sameHost = filterByKind(others, currentHost, current, kind);
            if (!sameHost.isEmpty()) {
                if (((Boolean) probe.invoke(currentHost, kind)).booleanValue()) {
                } else {
                    return sameHost;
                }
            }
        }
        // The CF_EDGE stage is skipped when the current node is itself CF_EDGE. The SNI filter
        // falls back to the host header when sni is blank.
        if (currentKind != FailoverKind.CF_EDGE) {
            Locale locale = Locale.ROOT;
            String sni = StringsKt.trim(current.sni).toString().toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(sni, "toLowerCase(...)");
            String hostHeader = StringsKt.trim(current.hostHeader).toString().toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(hostHeader, "toLowerCase(...)");
            if (StringsKt.isBlank(sni)) {
                sni = hostHeader;
            }
            String sniFilter = sni;
            ArrayList edgeCandidates = new ArrayList();
            for (Object obj : others) {
                if (classify((Node) obj) == FailoverKind.CF_EDGE) {
                    edgeCandidates.add(obj);
                }
            }
            List edgeNodes;
            // With a filter, edge candidates whose sni, hostHeader or host equal the filter in any case are
            // preferred. If none do, all edge candidates are used, so a non-matching filter never
            // empties this stage.
            if (StringsKt.isBlank(sniFilter)) {
                edgeNodes = CollectionsKt.sortedWith(edgeCandidates, ordering);
            } else {
                ArrayList matching = new ArrayList();
                for (Object obj : edgeCandidates) {
                    Node candidate = (Node) obj;
                    boolean matches = StringsKt.equals(StringsKt.trim(candidate.sni).toString(), sniFilter, true) || StringsKt.equals(StringsKt.trim(candidate.hostHeader).toString(), sniFilter, true) || StringsKt.equals(StringsKt.trim(candidate.host).toString(), sniFilter, true);
                    if (matches) {
                        matching.add(obj);
                    }
                }
                edgeNodes = CollectionsKt.sortedWith(matching.isEmpty() ? edgeCandidates : matching, ordering);
            }
            // For REALITY, XHTTP_REALITY and OTHER nodes, same-host CF_EDGE candidates, when there
            // are any, replace the SNI-based list.
            boolean allowCfEdge = currentKind == FailoverKind.REALITY || currentKind == FailoverKind.XHTTP_REALITY || currentKind == FailoverKind.OTHER;
            if (allowCfEdge) {
                List sameHostEdge = filterByKind(others, currentHost, current, FailoverKind.CF_EDGE);
                if (!sameHostEdge.isEmpty()) {
                    edgeNodes = sameHostEdge;
                }
            }
            if (!edgeNodes.isEmpty()) {
                // A true probe result for CF_EDGE on the current host falls through to the
                // other-hosts stage instead of returning.
                if (((Boolean) probe.invoke(currentHost, FailoverKind.CF_EDGE)).booleanValue()) {
                } else {
                    return edgeNodes;
                }
            }
        }
        // Hosts are compared lowercased, the same way as currentHost, so case differences do not
        // count as another host.
        ArrayList otherHosts = new ArrayList();
        for (Object obj : others) {
            String host = StringsKt.trim(((Node) obj).host).toString().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(host, "toLowerCase(...)");
            if (!host.equals(currentHost)) {
                otherHosts.add(obj);
            }
        }
        List bestByHost;
        if (otherHosts.isEmpty()) {
            bestByHost = emptyList;
        } else {
            // Группы по хосту, из каждой берётся лучший узел
            LinkedHashMap byHost = new LinkedHashMap();
            // LinkedHashMap keeps hosts in first-seen order. Each group is sorted with a chain
            // built on requiredOrder (codes 0 to 3), its first node is picked, and the picks
            // are then sorted by ordering.
            for (Object obj : otherHosts) {
                String host = StringsKt.trim(((Node) obj).host).toString().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(host, "toLowerCase(...)");
                Object group = byHost.get(host);
                if (group == null) {
                    group = new ArrayList();
                    byHost.put(host, group);
                }
                ((List) group).add(obj);
            }
            Iterable groups = byHost.values();
            ArrayList bestPerHost = new ArrayList(CollectionsKt.collectionSizeOrDefault(groups, 10));
            for (List group : (Iterable<List>) groups) {
                NodeComparator byRequired = new NodeComparator(requiredOrder, 0);
                NodeComparator second = new NodeComparator(byRequired, 1);
                NodeComparator third = new NodeComparator(second, 2);
                bestPerHost.add((Node) CollectionsKt.first(CollectionsKt.sortedWith(group, new NodeComparator(third, 3))));
            }
            bestByHost = CollectionsKt.sortedWith(bestPerHost, ordering);
        }
        if (!bestByHost.isEmpty()) {
            return bestByHost;
        }
        // Reached only when every remaining candidate shares the current host. Kinds outside
        // kindOrder get all of others; kinds inside prefer REALITY and XHTTP_REALITY nodes,
        // falling back to all of others.
        if (!kindOrder.contains(currentKind)) {
            return CollectionsKt.sortedWith(others, ordering);
        }
        ArrayList reality = new ArrayList();
        for (Object obj : others) {
            Node candidate = (Node) obj;
            if (classify(candidate) == FailoverKind.REALITY || classify(candidate) == FailoverKind.XHTTP_REALITY) {
                reality.add(obj);
            }
        }
        List realityPool = reality.isEmpty() ? others : reality;
        return CollectionsKt.sortedWith(realityPool, ordering);
    }

    /**
     * host must already be lowercased, because candidate hosts are lowercased before the equals
     * test. Candidates with the same nodeKey as the current node are dropped even when their raw
     * differs.
     */
    public static final List filterByKind(ArrayList list, String host, Node current, FailoverKind kind) {
        ArrayList matching = new ArrayList();
        for (Object obj : list) {
            Node candidate = (Node) obj;
            String candidateHost = StringsKt.trim(candidate.host).toString().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(candidateHost, "toLowerCase(...)");
            boolean matches = candidateHost.equals(host) && classify(candidate) == kind && !Intrinsics.areEqual(nodeKey(current), nodeKey(candidate));
            if (matches) {
                matching.add(obj);
            }
        }
        return CollectionsKt.sortedWith(matching, ordering);
    }

    /** Семейство, к которому относится узел. */
    public static FailoverKind classify(Node node) {
        Intrinsics.checkNotNullParameter(node, "node");
        if (ConfigApi.isExcluded(node)) {
            return FailoverKind.OTHER;
        }
        String networkName = node.network;
        if (StringsKt.isBlank(networkName)) {
            networkName = "tcp";
        }
        Locale locale = Locale.ROOT;
        String n = networkName.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(n, "toLowerCase(...)");
        String securityName = node.security;
        if (StringsKt.isBlank(securityName)) {
            securityName = "reality";
        }
        String s = securityName.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(s, "toLowerCase(...)");
        String name = node.name.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(name, "toLowerCase(...)");
        String host = StringsKt.trim(node.host).toString().toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(host, "toLowerCase(...)");
        List parts = StringsKt.split(host, new char[]{'.'}, false, 0);
        // Хост похож на IPv4: четыре части, каждая — число от 0 до 255
        boolean looksIp4 = false;
        // Requires exactly four dot-separated parts, each parsing as an integer and within 0
        // to 255; any failing part clears the flag.
        if (parts.size() == 4) {
            looksIp4 = true;
            for (Object part : parts) {
                Number octet = StringsKt.toIntOrNull((String) part);
                if (octet == null || octet.intValue() < 0 || octet.intValue() >= 256) {
                    looksIp4 = false;
                    break;
                }
            }
        }
        String path = node.path.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(path, "toLowerCase(...)");
        String fp = node.fp.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(fp, "toLowerCase(...)");
        if (StringsKt.contains(name, "cdn-direct", false) || StringsKt.contains(name, "cdn2-direct", false)) {
            return FailoverKind.CDN_DIRECT;
        }
        // For xhttp with tls, the H, P and Q markers match by name or path and are checked before
        // O2, F and O. Without a marker, an IPv4-like host gives AAXAX_O2 on port 2096, AAXAX_F
        // with a firefox fingerprint, otherwise AAXAX_O. A non-IPv4 host without a marker gives
        // CF_EDGE.
        boolean isXhttpTls = n.equals("xhttp") && s.equals("tls");
        if (isXhttpTls) {
            if (!StringsKt.contains(name, "aaxax-h", false) && !StringsKt.contains(name, "aaxax_h", false) && !StringsKt.contains(path, "/aaxax-h", false)) {
                if (!StringsKt.contains(name, "aaxax-p", false) && !StringsKt.contains(name, "aaxax_p", false) && !StringsKt.contains(path, "/aaxax-p", false)) {
                    if (!StringsKt.contains(name, "aaxax-q", false) && !StringsKt.contains(name, "aaxax_q", false) && !StringsKt.contains(path, "/aaxax-q", false)) {
                        if (StringsKt.contains(name, "aaxax-o2", false) || StringsKt.contains(name, "aaxax_o2", false) || (node.port == 2096 && looksIp4)) {
                            return FailoverKind.AAXAX_O2;
                        }
                        if (StringsKt.contains(name, "aaxax-f", false) || StringsKt.contains(name, "aaxax_f", false) || (looksIp4 && StringsKt.contains(fp, "firefox", false))) {
                            return FailoverKind.AAXAX_F;
                        }
                        return (StringsKt.contains(name, "aaxax-o", false) || StringsKt.contains(name, "aaxax_o", false) || looksIp4) ? FailoverKind.AAXAX_O : FailoverKind.CF_EDGE;
                    }
                    return FailoverKind.AAXAX_Q;
                }
                return FailoverKind.AAXAX_P;
            }
            return FailoverKind.AAXAX_H;
        }
        // Outside xhttp with tls, only the name is checked for markers, and O2 is tested before O.
        if (StringsKt.contains(name, "aaxax-o2", false) || StringsKt.contains(name, "aaxax_o2", false)) {
            return FailoverKind.AAXAX_O2;
        }
        if (StringsKt.contains(name, "aaxax-q", false) || StringsKt.contains(name, "aaxax_q", false)) {
            return FailoverKind.AAXAX_Q;
        }
        if (StringsKt.contains(name, "aaxax-p", false) || StringsKt.contains(name, "aaxax_p", false)) {
            return FailoverKind.AAXAX_P;
        }
        if (StringsKt.contains(name, "aaxax-h", false) || StringsKt.contains(name, "aaxax_h", false)) {
            return FailoverKind.AAXAX_H;
        }
        if (StringsKt.contains(name, "aaxax-f", false) || StringsKt.contains(name, "aaxax_f", false)) {
            return FailoverKind.AAXAX_F;
        }
        if (StringsKt.contains(name, "aaxax-o", false) || StringsKt.contains(name, "aaxax_o", false)) {
            return FailoverKind.AAXAX_O;
        }
        // When the name contains "cdn", a non-IPv4 host gives CF_EDGE and an IPv4-like
        // host gives CDN_DIRECT. Otherwise xhttp with reality gives XHTTP_REALITY, tcp with
        // reality gives REALITY, and anything else gives OTHER.
        return (!StringsKt.contains(name, "cdn", false) || looksIp4) ? (!StringsKt.contains(name, "cdn", false) || !looksIp4) ? (n.equals("xhttp") && s.equals("reality")) ? FailoverKind.XHTTP_REALITY : (n.equals("tcp") && s.equals("reality")) ? FailoverKind.REALITY : FailoverKind.OTHER : FailoverKind.CDN_DIRECT : FailoverKind.CF_EDGE;
    }

    /** Нижняя оценка — лучше. Отрицательная задержка даёт Long.MAX_VALUE. */
    public static long score(long latencyMs, Node node) {
        // A non-excluded node gets kind ordinal times 10000, plus 100000, plus its latency. For
        // example, ordinal 2 at 50 ms scores 120050, while an excluded node at 50 ms scores 50. A
        // kind step outweighs any latency gap under 10000 ms.
        Intrinsics.checkNotNullParameter(node, "node");
        if (latencyMs < 0) {
            return Long.MAX_VALUE;
        }
        if (ConfigApi.isExcluded(node)) {
            return latencyMs;
        }
        return (classify(node).ordinal() * 10000) + 100000 + latencyMs;
    }
}
