/* Stand-in for Kotlin's Result.exceptionOrNull as the minified build names it (Q0.e_2). */
package Q0;

public final class e_2 {
    public static Throwable a(Object result) {
        return result instanceof d ? ((d) result).a : null;
    }
}
