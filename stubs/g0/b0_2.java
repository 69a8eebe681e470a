/* Stand-in for androidx RecyclerView.ViewHolder as the minified build names it (g0.b0_2). */
package g0;

import android.view.View;

public abstract class b0_2 {
    public final View a;

    public b0_2(View itemView) {
        this.a = itemView;
    }
}
