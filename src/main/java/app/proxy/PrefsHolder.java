/*
 * Holds the app's one preference store. The shipped app encrypts it with Android Keystore
 * (androidx security-crypto), which can't run here: openSecure opens the plain store of that name.
 */
package app.proxy;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public final class PrefsHolder {
    public static final PrefsHolder INSTANCE = new PrefsHolder();
    public static volatile SharedPreferences cachedPrefs;

    public static SharedPreferences openSecure(Context ctx, String name) {
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // Copies each legacy entry the target lacks, then clears the legacy store.
    public static void migrateLegacy(Context ctx, String legacyName, SharedPreferences target) {
        SharedPreferences legacy = ctx.getSharedPreferences(legacyName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = target.edit();
        for (Map.Entry<String, ?> entry : legacy.getAll().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (target.contains(key)) {
                continue;
            }
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Set) {
                editor.putStringSet(key, (Set<String>) value);
            }
        }
        editor.commit();
        legacy.edit().clear().commit();
    }
}
