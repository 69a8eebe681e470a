/*
 * Function1 reader that copies an update's body from the connection TimedFetch hands it into file,
 * reporting (downloaded, total) bytes to a ProbeCallback of variant 2.
 */
package app.proxy;

import kotlin.jvm.functions.Function1;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import config.ConfigApi;

/**
 * Returns file itself once the whole body is written, so the caller gets the local copy as its
 * result. Both streams are closed by the try block before invoke returns or throws.
 */
public final class UpdateDownload implements Function1 {
    public final Context context;
    public final File file;

    public UpdateDownload(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    @Override
    public final Object invoke(Object obj) {
        HttpURLConnection connection = (HttpURLConnection) obj;
        // Variant 2 of ProbeCallback receives the running byte count and the total after every
        // chunk.
        ProbeCallback progress = new ProbeCallback(context, 2);
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            // getContentLengthLong gives -1 when the server sends no length, and that -1 is passed
            // on as the total unchanged.
            long total = connection.getContentLengthLong();
            long done = 0;
            byte[] buffer = new byte[65536];
            // Stops when read returns 0 or -1. A 200 000-byte body reports 65536, 131072, 196608
            // and then 200000.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                progress.invoke(done, total);
            }
            return file;
        } catch (Exception e) {
            // Any IO failure leaves invoke as the same exception, not as a wrapper.
            throw ConfigApi.sneakyThrow(e);
        }
    }
}
