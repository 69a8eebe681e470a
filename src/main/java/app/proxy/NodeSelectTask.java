/*
 * Handles two callbacks, chosen by kind. Kind 0 takes a Node picked in TvActivity and, unless the
 * activity is busy, saves it in one of two ways: as the default of an http(s) subscription, or as
 * its own key entry. It then refreshes the status line and UI, and if AppState.running is set it
 * starts a spinner and posts a DelayedAction. Other kinds record an error message and forward it
 * to a wrapped Function1.
 */
package app.proxy;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.aaxax.vpn.TvActivity;

import java.util.List;

import config.ConfigApi;
import databinding.LayoutBinding;
public final class NodeSelectTask implements Function1 {
    /**
     * Holds a TvActivity for kind 0 and another Function1 otherwise; invoke casts it by kind, so a
     * mismatched pair fails with ClassCastException.
     */
    public final Object target;
    public final int kind;

    public NodeSelectTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                Node node = (Node) obj;
                Intrinsics.checkNotNullParameter(node, "node");
                TvActivity tvActivity = (TvActivity) this.target;
                // A selection made while the activity is busy is dropped without saving anything.
                if (!tvActivity.busy) {
                    List<Node> nodes = VpnHelper.loadNodes(tvActivity);
                    if (nodes.isEmpty()) {
                        nodes = CollectionsKt.listOf(node);
                    }
                    String subUrl = StringsKt.trim(VpnHelper.getSubUrl(tvActivity)).toString();
                    String host = node.host;
                    // On the subscription path, the stored expiry and the used and total byte
                    // counters are passed back unchanged along with the node.
                    if (StringsKt.startsWith(subUrl, "http://", true) || StringsKt.startsWith(subUrl, "https://", true)) {
                        VpnHelper.upsertSubscriptionDefaults(tvActivity, subUrl, nodes, node, VpnHelper.getExpireAt(tvActivity), VpnHelper.prefs(tvActivity).getLong("used_bytes", 0L), VpnHelper.prefs(tvActivity).getLong("total_bytes", 0L), null, 384);
                    } else {
                        String url = ConfigApi.buildUrl(node, VpnHelper.isBypassRu(tvActivity), VpnHelper.isTlsFragmentEnabled(tvActivity), VpnHelper.getRoutingProfile(tvActivity));
                        String address = host + ":" + node.port;
                        VpnHelper.saveSubscriptionRaw(tvActivity, node.key, url, address, null);
                        VpnHelper.saveNodes(tvActivity, nodes);
                    }
                    String name = node.name;
                    if (StringsKt.isBlank(name)) {
                        name = host;
                    }
                    tvActivity.showStatus("Ключ: ".concat(name));
                    tvActivity.refreshUi();
                    if (AppState.running.get()) {
                        tvActivity.startSpinner();
                        LayoutBinding binding = tvActivity.binding;
                        if (binding == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        binding.root.postDelayed(new DelayedAction(tvActivity, 1), 300L);
                    }
                }
                return Unit.INSTANCE;
            // The message is stored in AppState.lastError before the callback runs, so the
            // callback already sees it there.
            default:
                Function1 callback = (Function1) this.target;
                String message = (String) obj;
                Intrinsics.checkNotNullParameter(message, "message");
                AppState.lastError = message;
                callback.invoke(message);
                return Unit.INSTANCE;
        }
    }
}
