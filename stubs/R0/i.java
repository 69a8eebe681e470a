/*
 * Stand-in for Kotlin's CollectionsKt as the minified build names it (R0.i): the called members
 * only, handed on to kotlin-stdlib.
 */
package R0;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class i {
    public static <T> List<T> e0(Iterable<T> items) {
        return CollectionsKt.distinct(items);
    }

    public static <T> List<T> f0(int n, Iterable<T> items) {
        return CollectionsKt.drop(items, n);
    }

    public static <T> T g0(List<T> items) {
        return CollectionsKt.first(items);
    }

    // mask is Kotlin's default-argument mask; the defaults are an empty prefix and postfix.
    public static String i0(Iterable<?> items, CharSequence separator, CharSequence prefix, CharSequence postfix, Object transform, int mask) {
        return CollectionsKt.joinToString(items, separator, prefix == null ? "" : prefix, postfix == null ? "" : postfix, -1, "...", null);
    }

    public static ArrayList k0(Collection items, Iterable more) {
        return new ArrayList(CollectionsKt.plus(items, more));
    }

    public static List l0(Iterable items, Comparator comparator) {
        return CollectionsKt.sortedWith(items, comparator);
    }

    public static <T> List<T> m0(int n, List<T> items) {
        return CollectionsKt.takeLast(items, n);
    }

    public static <T> List<T> o0(Iterable<T> items) {
        return CollectionsKt.toList(items);
    }
}
