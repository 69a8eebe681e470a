/*
 * Stand-in for Kotlin's StringsJVM functions as the minified build names them (k1.p_2), handed on
 * to kotlin-stdlib.
 */
package k1;

import kotlin.text.StringsKt;

public final class p_2 {
    public static boolean R0(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }

    public static String P0(String text, char oldChar, char newChar) {
        return StringsKt.replace(text, oldChar, newChar, false);
    }

    public static boolean N0(String first, String second) {
        return StringsKt.equals(first, second, true);
    }
}
