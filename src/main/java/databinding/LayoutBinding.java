/* The views of TvActivity's screen, looked up once from the inflated layout. */
package databinding;

import com.aaxax.vpn.R;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class LayoutBinding {
    public final View root;
    public final EditText input;
    public final Button add;
    public final Button connect;
    public final TextView status;
    public final ProgressBar spinner;
    public final RecyclerView list;

    /**
     * root must be the inflated layout that holds every id below; findViewById returns null for an
     * id it cannot find, so a missing view leaves its field null here and fails only later, when
     * the field is used.
     */
    public LayoutBinding(View root) {
        this.root = root;
        this.input = root.findViewById(R.id.input);
        this.add = root.findViewById(R.id.add);
        this.connect = root.findViewById(R.id.connect);
        this.status = root.findViewById(R.id.status);
        this.spinner = root.findViewById(R.id.spinner);
        this.list = root.findViewById(R.id.list);
    }
}
