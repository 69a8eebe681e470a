/*
 * Function1 reader that passes a connection to ConfigApi.readResponse with the stored context, host
 * and sni and the flag false, then disconnects in finally. Its invoke method has the reader shape that
 * TimedFetch calls. Disconnect errors are swallowed, but errors from readResponse propagate.
 */
package app.proxy;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import config.ConfigApi;

import java.net.HttpURLConnection;

public final class ConnectionFetcher implements Function1 {
    public final Context context;
    public final String host;
    public final String sni;

    public ConnectionFetcher(Context context, String host, String sni) {
        this.context = context;
        this.host = host;
        this.sni = sni;
    }

    @Override
    public final Object invoke(Object conn) {
        HttpURLConnection connection = (HttpURLConnection) conn;
        Intrinsics.checkNotNullParameter(connection, "conn");
        try {
            return ConfigApi.readResponse(context, host, sni, connection, false);
        } finally {
            try {
                connection.disconnect();
            } catch (Throwable ignored) {
                // ошибка закрытия не важна
            }
        }
    }
}
