/*
 * Stand-in for androidx's RecyclerView: a vertical list that, each time an adapter is set, draws
 * one row per item through the adapter's d and c.
 */
package g0;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public final class RecyclerView extends LinearLayout {
    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public final void setAdapter(C_2 adapter) {
        removeAllViews();
        for (int position = 0; position < adapter.a(); position++) {
            b0_2 holder = adapter.d(this);
            adapter.c(holder, position);
            addView(holder.a);
        }
    }
}
