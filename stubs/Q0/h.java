/* Stand-in for Kotlin's Unit as the minified build names it (Q0.h): a is its only value. */
package Q0;

public final class h {
    public static final h a = new h();
}
