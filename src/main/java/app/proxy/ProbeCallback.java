/*
 * Implements the two-argument callback Function2, with the action chosen by variant. Variants 0
 * and 1 take a host and a FailoverKind and return FailoverProbe.isBlocked for the stored context; this
 * is the probe that pickBest consults, where true skips a stage. Any other variant takes
 * downloaded and total byte counts, updates the progress notification and returns Unit. For variants
 * 0 and 1 the context must be an AaxaxVpnService, or the cast throws ClassCastException.
 */
package app.proxy;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import com.aaxax.vpn.AaxaxVpnService;

import config.ConfigApi;

/** Обратный вызов: проверка семейства узлов на хосте (варианты 0 и 1)
 *  либо показ хода загрузки обновления. */
public final class ProbeCallback implements Function2 {
    public final int variant;
    public final Context context;

    public ProbeCallback(Context context, int variant) {
        this.variant = variant;
        this.context = context;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        Context context = this.context;
        switch (this.variant) {
            case 0:
                {
                    String host = (String) first;
                    FailoverKind kind = (FailoverKind) second;
                    Intrinsics.checkNotNullParameter(host, "host");
                    Intrinsics.checkNotNullParameter(kind, "kind");
                    return FailoverProbe.isBlocked((AaxaxVpnService) context, host, kind);
                }
            case 1:
                {
                    String host = (String) first;
                    FailoverKind kind = (FailoverKind) second;
                    Intrinsics.checkNotNullParameter(host, "h");
                    Intrinsics.checkNotNullParameter(kind, "k");
                    return FailoverProbe.isBlocked((AaxaxVpnService) context, host, kind);
                }
            default:
                {
                    long downloaded = (Long) first;
                    long total = (Long) second;
                    if (total > 0L) {
                        // Integer percentage clamped to 0 to 100. For example, 5242880 of 10485760
                        // bytes gives 50, and a downloaded count above total still shows 100.
                        int percent = ConfigApi.clamp((int) (downloaded * 100 / total), 0, 100);
                        UpdateNotifier.showProgress(context, "Загрузка обновления… "
                                + percent + "%", percent, false);
                    } else {
                        // Размер неизвестен — показываем загруженные мегабайты
                        UpdateNotifier.showProgress(context, "Загрузка обновления… "
                                + downloaded / 1048576 + " МБ", 0, true);
                    }
                    // Dividing by 1048576 counts whole megabytes, so 3145728 bytes shows 3 and
                    // anything under one megabyte shows 0.
                    return Unit.INSTANCE;
                }
        }
    }
}
