/*
 * Makes weight-900 variants of a typeface; this Typeface.create overload needs API 28.
 */
package app.core;

import android.graphics.Typeface;

public abstract class TypefaceUtils {
    // Same family at weight 900, not italic.
    public static Typeface black(Typeface typeface) {
        return Typeface.create(typeface, 900, false);
    }
}
