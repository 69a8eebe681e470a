/*
 * The screen Android starts, used with a D-pad: a field for a key, a link or a subscription URL
 * with an add button (a long press picks a file), a connect button, a status line, a spinner and
 * the node list.
 */
package com.aaxax.vpn;

import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.proxy.AppState;
import app.proxy.DelayedAction;
import app.proxy.FilePickListener;
import app.proxy.NodeAdapter;
import app.proxy.NodeSelectTask;
import app.proxy.VpnHelper;

import databinding.LayoutBinding;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Both the add button and the connect button send their clicks here. A long press on add goes to
 * FilePickListener instead.
 */
public final class TvActivity extends ComponentActivity implements View.OnClickListener {
    public static final int VPN_REQUEST_CODE = 4202;
    /**
     * Registering as a field initializer runs before onCreate. Activity-result launchers must be
     * registered before the activity is started.
     */
    public final ActivityResultLauncher<String[]> filePicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onFilePicked);
    /**
     * Kind 4 is used only as a receiver. Its onReceive calls refreshUi whenever the service
     * broadcasts ACTION_STATE.
     */
    public final DelayedAction stateReceiver = new DelayedAction(this, 4);
    /**
     * Blocks a second startImport while one is running. It is set here and cleared on the main
     * thread by the result DelayedAction, kind 2 or 3.
     */
    public volatile boolean busy;
    public LayoutBinding binding;
    public NodeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = new LayoutBinding(getLayoutInflater().inflate(R.layout.activity_tv, null));
        setContentView(binding.root);
        // The adapter must exist before refreshUi below, which fills it.
        adapter = new NodeAdapter(new NodeSelectTask(this, 0));
        binding.add.setOnClickListener(this);
        binding.add.setOnLongClickListener(new FilePickListener(this));
        binding.connect.setOnClickListener(this);
        // RECEIVER_NOT_EXPORTED admits only this app's broadcasts, which matches the service's
        // setPackage on ACTION_STATE.
        registerReceiver(stateReceiver, new IntentFilter(AaxaxVpnService.ACTION_STATE), RECEIVER_NOT_EXPORTED);
        refreshUi();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. Without it the destroyed activity would stay
        // registered.
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view == binding.add) {
            startImport(binding.input.getText().toString());
        } else if (AppState.running.get()) {
            startService(new Intent(this, AaxaxVpnService.class).setAction(AaxaxVpnService.ACTION_STOP));
        } else {
            // prepare returns null when consent is already granted. The result path is then called
            // directly with RESULT_OK, so both cases start the service in the same way.
            Intent consent = VpnService.prepare(this);
            if (consent != null) {
                startActivityForResult(consent, VPN_REQUEST_CODE);
            } else {
                onActivityResult(VPN_REQUEST_CODE, RESULT_OK, null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused consent, or a cancelled request, starts nothing and leaves the spinner off.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == VPN_REQUEST_CODE) {
            // The spinner is hidden again by refreshUi when the service broadcasts its new state.
            startSpinner();
            startService(new Intent(this, AaxaxVpnService.class));
        }
    }

    // The document picker's answer: null when nothing was picked.
    private void onFilePicked(Uri uri) {
        if (uri == null) {
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // The whole file is read as UTF-8 and imported exactly like pasted text, including the
            // busy check.
            startImport(TextStreamsKt.readText(new InputStreamReader(in, Charsets.UTF_8)));
        } catch (Exception e) {
            // A read failure is shown through the same error path as a failed import.
            new NodeSelectTask(new DelayedAction(this, 3), 1).invoke("Не удалось прочитать файл");
        }
    }

    public void startImport(String text) {
        // A click during an import is dropped silently.
        if (busy) {
            return;
        }
        busy = true;
        startSpinner();
        // The single worker thread runs imports and service starts one after another, in the order
        // they are submitted.
        AppState.worker.execute(new DelayedAction(this, 0, text));
    }

    public void showStatus(String text) {
        binding.status.setText(text);
    }

    public void startSpinner() {
        binding.spinner.setVisibility(View.VISIBLE);
    }

    // The list from the saved nodes with the selection marked, the spinner off, the VPN state.
    public void refreshUi() {
        // Rereads the list and the selection from the store every time. Setting the adapter again
        // rebuilds the rows.
        adapter.nodes = VpnHelper.loadNodes(this);
        adapter.selectedKey = VpnHelper.prefs(this).getString("selected_key", "");
        binding.list.setAdapter(adapter);
        binding.spinner.setVisibility(View.GONE);
        binding.connect.setText(AppState.running.get() ? "Отключить" : "Подключить");
    }
}
