/* Stand-in for Kotlin's Result.Failure as the minified build names it (Q0.d): holds the error. */
package Q0;

public final class d {
    public final Throwable a;

    public d(Throwable exception) {
        this.a = exception;
    }
}
