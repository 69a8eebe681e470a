/*
 * Adapter over nodes: getItemCount gives the count, onCreateViewHolder inflates a row into a
 * NodeViewHolder, and onBindViewHolder binds the name (or the host when the name is blank),
 * host:port and the selected state. Clicks on a row go to the NodeSelectTask passed in.
 */
package app.proxy;

import com.aaxax.vpn.R;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public final class NodeAdapter extends RecyclerView.Adapter<NodeViewHolder> {
    public final NodeSelectTask clickHandler;
    public List nodes;
    public String selectedKey;

    public NodeAdapter(NodeSelectTask onClick) {
        this.clickHandler = onClick;
        this.nodes = CollectionsKt.emptyList();
        this.selectedKey = "";
    }

    @Override
    public final int getItemCount() {
        return this.nodes.size();
    }

    @Override
    public final void onBindViewHolder(NodeViewHolder nodeViewHolder, int position) {
        Node node = (Node) this.nodes.get(position);
        String name = node.name;
        if (StringsKt.isBlank(name)) {
            name = node.host;
        }
        nodeViewHolder.nameView.setText(name);
        String address = node.host + ":" + node.port;
        nodeViewHolder.addressView.setText(address);
        View view = nodeViewHolder.itemView;
        // A row is selected when its node key equals selectedKey. Both the state and a fresh
        // listener are set on every bind, so a holder bound earlier to another node carries
        // neither over.
        view.setSelected(Intrinsics.areEqual(node.key, this.selectedKey));
        view.setOnClickListener(new NodeClickListener(this, node));
    }

    @Override
    public final NodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.node_row, parent, false);
        Intrinsics.checkNotNull(row);
        return new NodeViewHolder(row);
    }
}
