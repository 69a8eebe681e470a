/*
 * Starts the program: TvActivity under Robolectric, the host that runs Android code here. It does
 * the host's part only: creates, starts and resumes the activity, answers the system pickers and
 * the VPN consent as a person would, runs the services the app starts, and lets the background
 * work and the main looper settle after each step. Then it prints what the screen shows and saves
 * target/screen.png.
 *   mvn -q test -Dtest=Launcher -Dsteps='type:TEXT|pick:FILE|tap:N|connect' [-Dorigins=URL,URL]
 * origins points the app at a control server through its control_origins setting.
 */
package com.aaxax.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.proxy.AppState;
import app.proxy.VpnHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class Launcher {

    @Test
    public void run() throws Exception {
        String origins = System.getProperty("origins", "");
        if (!origins.isEmpty()) {
            VpnHelper.prefs(RuntimeEnvironment.getApplication()).edit().putString("control_origins", new JSONArray(origins.split(",")).toString()).commit();
        }
        TvActivity activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        for (String step : System.getProperty("steps", "").split("\\|")) {
            String[] parts = step.split(":", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "type":
                    activity.binding.input.setText(arg);
                    activity.binding.add.performClick();
                    break;
                case "pick":
                    activity.binding.add.performLongClick();
                    answer(activity, new Intent().setData(Uri.fromFile(new File(arg))));
                    break;
                case "tap":
                    activity.binding.list.getChildAt(Integer.parseInt(arg)).performClick();
                    break;
                case "connect":
                    activity.binding.connect.performClick();
                    answer(activity, null);
                    break;
                default:
            }
            settle(activity);
        }
        System.out.println("status: " + activity.binding.status.getText());
        for (int i = 0; i < activity.binding.list.getChildCount(); i++) {
            View row = activity.binding.list.getChildAt(i);
            System.out.println((row.isSelected() ? " * " : "   ") + i + ". " + ((TextView) row.findViewById(R.id.node_name)).getText() + "  " + ((TextView) row.findViewById(R.id.node_address)).getText());
        }
        System.out.println("button: " + activity.binding.connect.getText() + " (running: " + AppState.running.get() + ")");
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // Answers the picker or the consent screen the activity opened, if it opened one.
    private static void answer(TvActivity activity, Intent data) {
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        if (opened != null) {
            shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, data);
        }
    }

    private static void settle(TvActivity activity) throws Exception {
        for (int round = 0; round < 3; round++) {
            AppState.worker.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            Intent started;
            while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
                Robolectric.buildService(AaxaxVpnService.class, started).create().startCommand(0, round + 1);
            }
        }
    }
}
