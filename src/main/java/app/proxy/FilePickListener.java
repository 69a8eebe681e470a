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
        Object result;
        try {
            activity.filePicker.launch(new String[]{"text/*", "application/json", "application/octet-stream", "application/x-aaxax-subscription", "*/*"});
            result = Unit.INSTANCE;
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        if (result instanceof Result.Failure) {
            activity.showStatus("Не удалось открыть выбор файла");
        }
        // Returning true, even after a failure, consumes the long press, so no ordinary click
        // follows it.
        return true;
    }
}
