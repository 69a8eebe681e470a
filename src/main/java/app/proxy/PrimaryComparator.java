/* First step of NodeRanker's ordering: nodes by the FailoverKind order of their classification. */
package app.proxy;

import java.util.Comparator;

public final class PrimaryComparator implements Comparator {
    public final int kind;

    public PrimaryComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        return NodeRanker.classify((Node) first).compareTo(NodeRanker.classify((Node) second));
    }
}
