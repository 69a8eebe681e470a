/* Stand-in for Kotlin's listOf(vararg) as the minified build names it (R0.j_2). */
package R0;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class j_2 {
    public static <T> List<T> b0(T[] items) {
        return CollectionsKt.listOf(items);
    }
}
