/*
 * Process-wide state: whether the VPN runs, the last error shown, and the one background thread
 * that imports and the VPN service's start share.
 */
package app.proxy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppState {
    public static final AtomicBoolean running = new AtomicBoolean(false);
    public static volatile String lastError = "";
    public static final ExecutorService worker = Executors.newSingleThreadExecutor();
}
