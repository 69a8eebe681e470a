/*
 * Stand-in for androidx RecyclerView.Adapter as the minified build names it (g0.C_2): a() counts
 * the items, d(parent) creates a row holder and c(holder, position) binds it. The AAR needs an
 * Android Gradle build to be used here.
 */
package g0;

import android.view.ViewGroup;

public abstract class C_2 {
    public abstract int a();

    public abstract void c(b0_2 holder, int position);

    public abstract b0_2 d(ViewGroup parent);
}
