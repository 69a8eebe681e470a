/*
 * Stand-in for androidx's ActivityResultLauncher of OpenDocument as the minified build names it
 * (e.c_2): a0(mimeTypes) opens the system document picker, whose answer reaches the activity's
 * onActivityResult under the given request code.
 */
package e;

import android.app.Activity;
import android.content.Intent;

public final class c_2 {
    public final Activity activity;
    public final int requestCode;

    public c_2(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public final void a0(String[] mimeTypes) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        activity.startActivityForResult(intent, requestCode);
    }
}
