// Stands in for androidx.core.content.ContextCompat under its shrunk name `a` (AndroidX Core): only what the app calls.
package androidx.core.content;

import android.content.Context;

public class a {
    /** A colour resource's value. */
    public static int d(Context context, int id) {
        return context.getColor(id);
    }
}
