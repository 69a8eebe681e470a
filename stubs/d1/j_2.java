/*
 * Stand-in for Kotlin's Regex as the minified build names it (d1.j_2): field b is the compiled
 * pattern, and b(limit, input) splits as Regex.split does, through kotlin-stdlib.
 */
package d1;

import java.util.List;
import java.util.regex.Pattern;

import kotlin.text.Regex;

public final class j_2 {
    public final Pattern b;
    private final Regex regex;

    public j_2(String pattern) {
        this.regex = new Regex(pattern);
        this.b = regex.toPattern();
    }

    public final List<String> b(int limit, CharSequence input) {
        return regex.split(input, limit);
    }
}
