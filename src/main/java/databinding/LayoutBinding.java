/* The views of TvActivity's screen, looked up once from the inflated layout. */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import g0.RecyclerView;

public final class LayoutBinding {
    public final View root;
    public final EditText input;
    public final Button add;
    public final Button connect;
    public final TextView status;
    public final ProgressBar spinner;
    public final RecyclerView list;

    public LayoutBinding(View root) {
        this.root = root;
        this.input = root.findViewById(2131362048);
        this.add = root.findViewById(2131362049);
        this.connect = root.findViewById(2131362050);
        this.status = root.findViewById(2131362051);
        this.spinner = root.findViewById(2131362052);
        this.list = root.findViewById(2131362053);
    }
}
