/*
 * Configures and runs one HTTP exchange on a connection passed to invoke, with kind choosing the
 * request. Kind 0 POSTs the JSON payload with a versioned User-Agent and returns
 * readJsonResponse's result whatever the status. Kind 1 delegates to VpnHelper.postJson and
 * disconnects afterward. Kind 2, which the token constructor sets, sends a bearer-token GET and
 * throws IllegalArgumentException for any non-2xx status. The context, when present, supplies the
 * app's version name for the User-Agent.
 */
package app.proxy;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.content.Context;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ConfigRequest implements Function1 {
    public final Context context;
    /**
     * A JSONObject for kinds 0 and 1, and the bearer token String for the GET branch.
     */
    public final Object payload;
    public final int kind;

    public ConfigRequest(Context context, String token) {
        this.kind = 2;
        this.payload = token;
        this.context = context;
    }

    /**
     * i should be 0 or 1: any other value reaches the GET branch, whose String cast fails on a
     * JSONObject payload.
     */
    public ConfigRequest(Context context, JSONObject obj, int i) {
        this.kind = i;
        this.context = context;
        this.payload = obj;
    }

    @Override
    public final Object invoke(Object conn) {
        // Every Throwable, checked ones included, leaves through sneakyThrow, so callers see the
        // original IOException or JSONException type.
        try {
            String version;
            switch (this.kind) {
                case 0:
                    JSONObject body = (JSONObject) this.payload;
                    HttpURLConnection connection = (HttpURLConnection) conn;
                    Intrinsics.checkNotNullParameter(connection, "conn");
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setRequestProperty("Accept", "application/json");
                    Context packageContext = this.context;
                    if (packageContext != null) {
                        Object versionResult;
                        try {
                            versionResult = packageContext.getPackageManager().getPackageInfo(packageContext.getPackageName(), 0).versionName;
                        } catch (Throwable th) {
                            versionResult = ResultKt.createFailure(th);
                        }
                        // A null context or a throwing lookup leaves an empty string, which then
                        // goes through the same blank check that may swap in the fixed version.
                        version = (String) (versionResult instanceof Result.Failure ? null : versionResult);
                    } else {
                        version = null;
                    }
                    if (version == null) {
                        version = "";
                    }
                    if (StringsKt.isBlank(version)) {
                        version = "1.10.51";
                    }
                    connection.setRequestProperty("User-Agent", "AAXAX-VPN/".concat(version));
                    // The body must be fully written before readJsonResponse runs, because asking
                    // for the response code sends the request and no more output can be written
                    // after that.
                    OutputStream outputStream = connection.getOutputStream();
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    try {
                        outputStreamWriter.write(body.toString());
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(outputStreamWriter, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(outputStreamWriter, null);
                    // There is no status check here: error responses come back as JSON carrying
                    // error and _http, and the caller must inspect _http.
                    return ConfigClient.readJsonResponse(connection);
                case 1:
                    Context context = this.context;
                    JSONObject activateBody = (JSONObject) this.payload;
                    HttpURLConnection activateConnection = (HttpURLConnection) conn;
                    Intrinsics.checkNotNullParameter(activateConnection, "conn");
                    try {
                        return VpnHelper.postJson(context, activateBody, activateConnection, false);
                    } finally {
                        // Disconnects whether postJson returns or throws; the other two branches
                        // do not disconnect.
                        activateConnection.disconnect();
                    }
                default:
                    HttpURLConnection configConnection = (HttpURLConnection) conn;
                    Intrinsics.checkNotNullParameter(configConnection, "conn");
                    configConnection.setRequestMethod("GET");
                    configConnection.setRequestProperty("Accept", "application/json");
                    configConnection.setRequestProperty("Authorization", "Bearer ".concat((String) this.payload));
                    Context configContext = this.context;
                    String versionName = null;
                    if (configContext != null) {
                        Object configVersionResult;
                        try {
                            configVersionResult = configContext.getPackageManager().getPackageInfo(configContext.getPackageName(), 0).versionName;
                        } catch (Throwable th) {
                            configVersionResult = ResultKt.createFailure(th);
                        }
                        if (!(configVersionResult instanceof Result.Failure)) {
                            versionName = (String) configVersionResult;
                        }
                    }
                    if (versionName == null) {
                        versionName = "";
                    }
                    String userAgentVersion = StringsKt.isBlank(versionName) ? "1.10.51" : versionName;
                    configConnection.setRequestProperty("User-Agent", "AAXAX-VPN/".concat(userAgentVersion));
                    JSONObject response = ConfigClient.readJsonResponse(configConnection);
                    // _http is always added by readJsonResponse; for example, 204 returns the
                    // body, while 301 or 503 throw.
                    int status = response.optInt("_http", 0);
                    if (200 <= status && status < 300) {
                        return response;
                    }
                    String error = response.optString("error");
                    // readJsonResponse already fills error with HTTP <code> when the body has
                    // none, so a bare 503 gives config HTTP 503: HTTP 503. The first 120 characters
                    // of the body are used only when the body's own error value is blank.
                    if (StringsKt.isBlank(error)) {
                        String responseText = response.toString();
                        Intrinsics.checkNotNullExpressionValue(responseText, "toString(...)");
                        error = StringsKt.take(responseText, 120);
                    }
                    throw new IllegalArgumentException("config HTTP " + status + ": " + error);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged from a method that declares none.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
