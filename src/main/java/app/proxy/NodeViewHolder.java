/*
 * Holds the name and address TextViews of one inflated node row, looked up once in the constructor
 * so NodeAdapter's bind step only sets their text.
 */
package app.proxy;

import com.aaxax.vpn.R;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class NodeViewHolder extends RecyclerView.ViewHolder {
    public final TextView addressView;
    public final TextView nameView;

    public NodeViewHolder(View view) {
        super(view);
        View name = view.findViewById(R.id.node_name);
        Intrinsics.checkNotNullExpressionValue(name, "findViewById(...)");
        this.nameView = (TextView) name;
        View address = view.findViewById(R.id.node_address);
        Intrinsics.checkNotNullExpressionValue(address, "findViewById(...)");
        this.addressView = (TextView) address;
    }
}
