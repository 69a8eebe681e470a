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
    public final Object invoke(Object obj) {
        // Every Throwable, checked ones included, leaves through sneakyThrow, so callers see the
        // original IOException or JSONException type.
        try {
            String strMessage;
            switch (this.kind) {
                case 0:
                    JSONObject jSONObject = (JSONObject) this.payload;
                    HttpURLConnection httpURLConnection = (HttpURLConnection) obj;
                    Intrinsics.checkNotNullParameter(httpURLConnection, "conn");
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    httpURLConnection.setRequestProperty("Accept", "application/json");
                    Context packageContext = this.context;
                    if (packageContext != null) {
                        Object objVersionName;
                        try {
                            objVersionName = packageContext.getPackageManager().getPackageInfo(packageContext.getPackageName(), 0).versionName;
                        } catch (Throwable th) {
                            objVersionName = ResultKt.createFailure(th);
                        }
                        // A null context or a throwing lookup leaves an empty string, which then
                        // goes through the same blank check that may swap in the fixed version.
                        strMessage = (String) (objVersionName instanceof Result.Failure ? null : objVersionName);
                    } else {
                        strMessage = null;
                    }
                    if (strMessage == null) {
                        strMessage = "";
                    }
                    if (StringsKt.isBlank(strMessage)) {
                        strMessage = "1.10.51";
                    }
                    httpURLConnection.setRequestProperty("User-Agent", "AAXAX-VPN/".concat(strMessage));
                    // The body must be fully written before readJsonResponse runs, because asking
                    // for the response code sends the request and no more output can be written
                    // after that.
                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    try {
                        outputStreamWriter.write(jSONObject.toString());
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(outputStreamWriter, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(outputStreamWriter, null);
                    // There is no status check here: error responses come back as JSON carrying
                    // error and _http, and the caller must inspect _http.
                    return ConfigClient.readJsonResponse(httpURLConnection);
                case 1:
                    Context context = this.context;
                    JSONObject jSONObject2 = (JSONObject) this.payload;
                    HttpURLConnection httpURLConnection2 = (HttpURLConnection) obj;
                    Intrinsics.checkNotNullParameter(httpURLConnection2, "conn");
                    try {
                        return VpnHelper.postJson(context, jSONObject2, httpURLConnection2, false);
                    } finally {
                        // Disconnects whether postJson returns or throws; the other two branches
                        // do not disconnect.
                        httpURLConnection2.disconnect();
                    }
                default:
                    HttpURLConnection httpURLConnection3 = (HttpURLConnection) obj;
                    Intrinsics.checkNotNullParameter(httpURLConnection3, "conn");
                    httpURLConnection3.setRequestMethod("GET");
                    httpURLConnection3.setRequestProperty("Accept", "application/json");
                    httpURLConnection3.setRequestProperty("Authorization", "Bearer ".concat((String) this.payload));
                    Context packageContext2 = this.context;
                    String strMessage2 = null;
                    if (packageContext2 != null) {
                        Object objVersionName2;
                        try {
                            objVersionName2 = packageContext2.getPackageManager().getPackageInfo(packageContext2.getPackageName(), 0).versionName;
                        } catch (Throwable th) {
                            objVersionName2 = ResultKt.createFailure(th);
                        }
                        if (!(objVersionName2 instanceof Result.Failure)) {
                            strMessage2 = (String) objVersionName2;
                        }
                    }
                    if (strMessage2 == null) {
                        strMessage2 = "";
                    }
                    String str = StringsKt.isBlank(strMessage2) ? "1.10.51" : strMessage2;
                    httpURLConnection3.setRequestProperty("User-Agent", "AAXAX-VPN/".concat(str));
                    JSONObject jSONObjectReadJsonResponse = ConfigClient.readJsonResponse(httpURLConnection3);
                    // _http is always added by readJsonResponse; for example, 204 returns the
                    // body, while 301 or 503 throw.
                    int iOptInt = jSONObjectReadJsonResponse.optInt("_http", 0);
                    if (200 <= iOptInt && iOptInt < 300) {
                        return jSONObjectReadJsonResponse;
                    }
                    String strOptString = jSONObjectReadJsonResponse.optString("error");
                    // readJsonResponse already fills error with HTTP <code> when the body has
                    // none, so a bare 503 gives config HTTP 503: HTTP 503. The first 120 characters
                    // of the body are used only when the body's own error value is blank.
                    if (StringsKt.isBlank(strOptString)) {
                        String string = jSONObjectReadJsonResponse.toString();
                        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                        strOptString = StringsKt.take(string, 120);
                    }
                    throw new IllegalArgumentException(("config HTTP " + iOptInt + ": " + strOptString).toString());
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
