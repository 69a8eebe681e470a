/* Stand-in for Kotlin's one-argument function type as the minified build names it (c1.l_2). */
package c1;

public interface l_2 {
    Object d(Object arg);
}
