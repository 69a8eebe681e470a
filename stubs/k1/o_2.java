/* Stand-in for Kotlin's toIntOrNull as the minified build names it (k1.o_2). */
package k1;

import kotlin.text.StringsKt;

public final class o_2 {
    public static Integer K0(String text) {
        return StringsKt.toIntOrNull(text);
    }
}
