/*
 * Handles two callbacks, chosen by kind. Kind 0 takes a Node picked in TvActivity and, unless the
 * activity is busy, saves it in one of two ways: as the default of an http(s) subscription, or as
 * its own key entry. It then refreshes the status line and UI, and if AppState.running is set it
 * starts a spinner and posts a DelayedAction. Other kinds record an error message and forward it
 * to a wrapped c1.l_2.
 */
package app.proxy;

import com.aaxax.vpn.TvActivity;

import java.util.List;

import config.ConfigApi;
import databinding.LayoutBinding;
import k1.h;

public final class NodeSelectTask implements c1.l_2 {
    /**
     * Holds a TvActivity for kind 0 and another c1.l_2 otherwise; d casts it by kind, so a
     * mismatched pair fails with ClassCastException.
     */
    public final Object target;
    public final int kind;

    public NodeSelectTask(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override // c1.l_2
    public final Object d(Object obj) {
        int i = 1;
        switch (this.kind) {
            case 0:
                Node node = (Node) obj;
                int i2 = TvActivity.REQUEST_CODE;
                d1.g_2.e(node, "node");
                TvActivity tvActivity = (TvActivity) this.target;
                // A selection made while the activity is busy is dropped without saving anything.
                if (!tvActivity.busy) {
                    List<Node> listLoadNodes = VpnHelper.loadNodes(tvActivity);
                    if (listLoadNodes.isEmpty()) {
                        listLoadNodes = R.a_2.B(node);
                    }
                    String strTrim = h.q1(VpnHelper.getSubUrl(tvActivity)).toString();
                    String str = node.host;
                    // On the subscription path, the stored expiry and the used and total byte
                    // counters are passed back unchanged along with the node.
                    if (k1.p_2.R0(strTrim, "http://", true) || k1.p_2.R0(strTrim, "https://", true)) {
                        VpnHelper.upsertSubscriptionDefaults(tvActivity, strTrim, listLoadNodes, node, VpnHelper.getExpireAt(tvActivity), VpnHelper.prefs(tvActivity).getLong("used_bytes", 0L), VpnHelper.prefs(tvActivity).getLong("total_bytes", 0L), null, 384);
                    } else {
                        String strBuildUrl = ConfigApi.buildUrl(node, VpnHelper.isBypassRu(tvActivity), VpnHelper.isTlsFragmentEnabled(tvActivity), VpnHelper.getRoutingProfile(tvActivity));
                        String str2 = str + ":" + node.port;
                        VpnHelper.saveSubscriptionRaw(tvActivity, node.key, strBuildUrl, str2, null);
                        VpnHelper.saveNodes(tvActivity, listLoadNodes);
                    }
                    String str3 = node.name;
                    if (h.a1(str3)) {
                        str3 = str;
                    }
                    tvActivity.showStatus("Ключ: ".concat(str3));
                    tvActivity.refreshUi();
                    if (AppState.running.get()) {
                        tvActivity.startSpinner();
                        LayoutBinding layoutBinding = tvActivity.binding;
                        if (layoutBinding == null) {
                            d1.g_2.g("binding");
                            throw null;
                        }
                        layoutBinding.root.postDelayed(new DelayedAction(tvActivity, i), 300L);
                    }
                }
                return Q0.h.a;
            // The message is stored in AppState.lastError before the callback runs, so the
            // callback already sees it there.
            default:
                c1.l_2 callback = (c1.l_2) this.target;
                String it = (String) obj;
                d1.g_2.e(it, "message");
                AppState.lastError = it;
                callback.d(it);
                return Q0.h.a;
        }
    }
}
