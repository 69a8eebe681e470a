/*
 * One proxy node as a VLESS-style link describes it. No field is null: an absent value is "".
 * key is the node's identity in the list and in the saved selection.
 */
package app.proxy;

public final class Node {
    public final String name;
    public final String uuid;
    public final String host;
    public final int port;
    public final String sni;
    public final String pbk;
    public final String sid;
    public final String flow;
    public final String fp;
    public final String raw;
    public final String network;
    public final String security;
    public final String path;
    public final String hostHeader;
    public final String mode;
    public final String extraJson;
    public final String key;

    public Node(String name, String uuid, String host, int port, String sni, String pbk, String sid, String flow, String fp, String raw, String network, String security, String path, String hostHeader, String mode, String extraJson) {
        this.name = name;
        this.uuid = uuid;
        this.host = host;
        this.port = port;
        this.sni = sni;
        this.pbk = pbk;
        this.sid = sid;
        this.flow = flow;
        this.fp = fp;
        this.raw = raw;
        this.network = network;
        this.security = security;
        this.path = path;
        this.hostHeader = hostHeader;
        this.mode = mode;
        this.extraJson = extraJson;
        this.key = uuid + "@" + host + ":" + port;
    }
}
