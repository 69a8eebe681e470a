/*
 * Stand-in for Kotlin's listOf(element), closeFinally and readText as the minified build names
 * them (R.a_2), handed on to kotlin-stdlib.
 */
package R;

import java.io.Closeable;
import java.io.Reader;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;

public final class a_2 {
    public static <T> List<T> B(T item) {
        return CollectionsKt.listOf(item);
    }

    public static void k(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    public static String R(Reader reader) {
        return TextStreamsKt.readText(reader);
    }
}
