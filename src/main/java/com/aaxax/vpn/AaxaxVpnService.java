/*
 * The VPN service: on start it picks the selected node (or, when FailoverProbe finds it blocked,
 * the one NodeRanker.pickBest names), sets up the VPN interface and marks the VPN as running; a
 * stop action or destroy closes the interface. The traffic core, the device-level engine that
 * carries packets through the tunnel, is outside this project and is not rebuilt: no packets flow
 * here.
 */
package com.aaxax.vpn;

import kotlin.text.StringsKt;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import app.proxy.AppState;
import app.proxy.FailoverProbe;
import app.proxy.Node;
import app.proxy.NodeRanker;
import app.proxy.ProbeCallback;
import app.proxy.VpnHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Locale;

public final class AaxaxVpnService extends VpnService implements Runnable {
    public static final String ACTION_STOP = "com.aaxax.vpn.STOP";
    public static final String ACTION_STATE = "com.aaxax.vpn.STATE";
    public ParcelFileDescriptor tunnel;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            disconnect();
            stopSelf();
            return START_NOT_STICKY;
        }
        AppState.worker.execute(this);
        return START_STICKY;
    }

    // Runs on AppState.worker, as the probe touches the network.
    @Override
    public void run() {
        List<Node> nodes = VpnHelper.loadNodes(this);
        if (nodes.isEmpty()) {
            stopSelf();
            return;
        }
        String selected = VpnHelper.prefs(this).getString("selected_key", "");
        Node node = nodes.get(0);
        for (Node candidate : nodes) {
            if (candidate.key.equals(selected)) {
                node = candidate;
            }
        }
        if (FailoverProbe.isBlocked(this, StringsKt.trim(node.host).toString().toLowerCase(Locale.ROOT), NodeRanker.classify(node))) {
            List best = NodeRanker.pickBest(nodes, node, new ProbeCallback(this, 0));
            if (!best.isEmpty()) {
                node = (Node) best.get(0);
                VpnHelper.prefs(this).edit().putString("selected_key", node.key).apply();
            }
        }
        closeTunnel();
        try {
            // The tunnel's own address inside the VPN; no connection goes to it.
            tunnel = new Builder().setSession(node.name).addAddress(InetAddress.getByName("10.111.0.2"), 32).addRoute(InetAddress.getByName("0.0.0.0"), 0).establish();
        } catch (IOException e) {
            tunnel = null;
        }
        AppState.running.set(true);
        sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName()));
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    private void disconnect() {
        closeTunnel();
        AppState.running.set(false);
        sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName()));
    }

    private void closeTunnel() {
        try {
            if (tunnel != null) {
                tunnel.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
        tunnel = null;
    }
}
