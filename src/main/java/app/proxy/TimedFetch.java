/*
 * Callable that opens an HttpURLConnection on the given Network through ConfigApi.openConnection,
 * applies the connect and read timeouts in milliseconds, and returns whatever the reader produces
 * from the connection. The connection is disconnected in finally whether the reader succeeds or
 * throws. Reader errors propagate to the caller, but errors from disconnect are swallowed.
 */
package app.proxy;

import kotlin.jvm.functions.Function1;

import android.net.Network;

import config.ConfigApi;

import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

/** Открывает соединение через заданную сеть с тайм-аутами и передаёт его читателю. */
public final class TimedFetch implements Callable {
    public final String url;
    public final Network network;
    public final int connectTimeout;
    public final int readTimeout;
    public final Function1 reader;

    public TimedFetch(String url, Network network, int connectTimeout, int readTimeout, Function1 reader) {
        this.url = url;
        this.network = network;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.reader = reader;
    }

    @Override
    public final Object call() {
        HttpURLConnection connection = ConfigApi.openConnection(url, network);
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Timeouts are set before the reader gets the connection so that they apply to
            // everything the reader does with it.
            return reader.invoke(connection);
        } finally {
            try {
                connection.disconnect();
            } catch (Throwable ignored) {
                // ошибка закрытия не важна
            }
        }
    }
}
