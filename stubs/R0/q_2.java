/* Stand-in for Kotlin's EmptyList as the minified build names it (R0.q_2): a is the empty list. */
package R0;

import java.util.AbstractList;
import java.util.RandomAccess;

public final class q_2 extends AbstractList<Object> implements RandomAccess {
    public static final q_2 a = new q_2();

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public int size() {
        return 0;
    }
}
