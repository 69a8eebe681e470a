/*
 * Long-press handler that asks TvActivity's file picker for text, JSON, binary, a custom
 * subscription type or any file. Any exception from that call is wrapped, and a status message is
 * shown depending on the wrapped result.
 */
package app.proxy;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import android.view.View;

import com.aaxax.vpn.TvActivity;

public final class FilePickListener implements View.OnLongClickListener {
    public final TvActivity activity;

    public FilePickListener(TvActivity tvActivity) {
        this.activity = tvActivity;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        int i = TvActivity.REQUEST_CODE;
        TvActivity tvActivity = this.activity;
        Object objCreateFailure;
        try {
            tvActivity.filePicker.a0(new String[]{"text/*", "application/json", "application/octet-stream", "application/x-aaxax-subscription", "*/*"});
            objCreateFailure = Unit.INSTANCE;
        } catch (Throwable th) {
            objCreateFailure = ResultKt.createFailure(th);
        }
        if (objCreateFailure instanceof Result.Failure) {
            tvActivity.showStatus("Не удалось открыть выбор файла");
        }
        // Returning true, even after a failure, consumes the long press, so no ordinary click
        // follows it.
        return true;
    }
}
