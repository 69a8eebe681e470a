/* Stand-in for Kotlin's collectionSizeOrDefault as the minified build names it (R0.k_2). */
package R0;

import kotlin.collections.CollectionsKt;

public final class k_2 {
    public static int d0(Iterable<?> items) {
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }
}
