/* Stand-in for Kotlin's Charsets as the minified build names it (k1.a_2): a is UTF-8. */
package k1;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class a_2 {
    public static final Charset a = Charsets.UTF_8;
}
