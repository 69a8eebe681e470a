/* Stand-in for Kotlin's two-argument function type as the minified build names it (c1.p_2). */
package c1;

public interface p_2 {
    Object c(Object first, Object second);
}
