/*
 * Node ordering used by NodeRanker, chosen by code. Code 0 orders by the index of the node's kind
 * in the given list of kinds, kinds not in it last. Codes 1 to 6 wrap the previous comparator and
 * break its ties: 1 and 4 by host, 2 and 5 by port, 3 and 6 by name.
 */
package app.proxy;

import java.util.Comparator;
import java.util.List;

public final class NodeComparator implements Comparator {
    /** The kinds list for code 0, the wrapped comparator otherwise. */
    public final Object previous;
    public final int code;

    public NodeComparator(Object previous, int code) {
        this.previous = previous;
        this.code = code;
    }

    @Override
    public final int compare(Object first, Object second) {
        Node a = (Node) first;
        Node b = (Node) second;
        if (code == 0) {
            return Integer.compare(rank((List) previous, a), rank((List) previous, b));
        }
        int result = ((Comparator) previous).compare(first, second);
        if (result != 0) {
            return result;
        }
        switch (code % 3) {
            case 1:
                return a.host.compareTo(b.host);
            case 2:
                return Integer.compare(a.port, b.port);
            default:
                return a.name.compareTo(b.name);
        }
    }

    private static int rank(List kinds, Node node) {
        int index = kinds.indexOf(NodeRanker.classify(node));
        return index < 0 ? Integer.MAX_VALUE : index;
    }
}
