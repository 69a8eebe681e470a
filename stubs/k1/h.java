/*
 * Stand-in for Kotlin's StringsKt as the minified build names it (k1.h): the called members only,
 * handed on to kotlin-stdlib.
 */
package k1;

import java.util.List;

import kotlin.text.StringsKt;

public final class h {
    public static CharSequence q1(String text) {
        return StringsKt.trim((CharSequence) text);
    }

    public static String s1(String text, char c) {
        return StringsKt.trimEnd(text, new char[]{c});
    }

    public static boolean T0(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    // mask is Kotlin's default-argument mask: the search always starts at 0.
    public static int Y0(CharSequence text, char c, boolean ignoreCase, int mask) {
        return StringsKt.indexOf(text, c, 0, ignoreCase);
    }

    public static boolean a1(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static List<String> i1(CharSequence text, char[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    public static String p1(int n, String text) {
        return StringsKt.take(text, n);
    }
}
