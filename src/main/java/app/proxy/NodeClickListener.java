/*
 * Click listener for one list row that passes its Node to the adapter's clickHandler, a
 * NodeSelectTask, on each tap.
 */
package app.proxy;

import android.view.View;

public final class NodeClickListener implements View.OnClickListener {
    public final NodeAdapter adapter;
    public final Node node;

    public NodeClickListener(NodeAdapter nodeAdapter, Node node) {
        this.adapter = nodeAdapter;
        this.node = node;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.adapter.clickHandler.invoke(this.node);
    }
}
