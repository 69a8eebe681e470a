/*
 * Serves TvActivity's deferred work, chosen by kind. Kind 0 runs on AppState.worker: it imports
 * text (an access key through the control server, anything else through ConfigApi.parse) and
 * hands the outcome to the main thread as kind 2 (the count of nodes) or kind 3 (an error, relayed
 * through NodeSelectTask's error kind back to invoke). Kind 1 restarts the VPN service on the node just
 * picked. As a receiver it redraws the screen when the VPN service reports a change of state.
 */
package app.proxy;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.aaxax.vpn.AaxaxVpnService;
import com.aaxax.vpn.TvActivity;

import config.ConfigApi;

public final class DelayedAction extends BroadcastReceiver implements Runnable, Function1 {
    public final TvActivity activity;
    public final int kind;
    public final String text;

    public DelayedAction(TvActivity activity, int kind) {
        this(activity, kind, "");
    }

    public DelayedAction(TvActivity activity, int kind, String text) {
        this.activity = activity;
        this.kind = kind;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                String message;
                int next = 2;
                try {
                    ConfigResult result = ConfigClient.isSupportedLink(text) ? ConfigClient.activateKey(activity, text) : ConfigApi.parse(activity, text);
                    message = "Загружено узлов: " + result.nodes.size() + (result.update != null ? ", обновление загружено" : "");
                } catch (Throwable th) {
                    message = th.getMessage() != null ? th.getMessage() : th.toString();
                    next = 3;
                }
                activity.runOnUiThread(new DelayedAction(activity, next, message));
                return;
            case 1:
                activity.startService(new Intent(activity, AaxaxVpnService.class));
                return;
            default:
                activity.busy = false;
                activity.refreshUi();
                if (kind == 2) {
                    activity.showStatus(text);
                } else {
                    new NodeSelectTask(this, 1).invoke(text);
                }
        }
    }

    @Override
    public final Object invoke(Object message) {
        activity.showStatus((String) message);
        return Unit.INSTANCE;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        activity.refreshUi();
    }
}
