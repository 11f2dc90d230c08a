/*
 * Holds the shared palette and the builders for the app's styled views: a rounded gradient
 * background, rounded solid boxes and ImageViews loaded from the brand asset folder. Corner radii
 * and icon sizes are given in dp and multiplied by display density, while strokes are 1 px.
 * loadBrandIcon rethrows asset failures unchecked, whereas createOfficialAccountView declares
 * IOException.
 */
package app.core;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

import kotlin.io.CloseableKt;

public final class UiStyles {

    public static final int colorCream = Color.rgb(255, 250, 240);
    public static final int colorIvory = Color.rgb(255, 254, 251);
    public static final int colorGold = Color.rgb(189, 133, 34);
    public static final int colorDarkBrown = Color.rgb(56, 43, 24);
    public static final int colorMutedBrown = Color.rgb(119, 104, 79);
    public static final int colorGreen = Color.rgb(0, 100, 55);
    public static final int colorRed = Color.rgb(190, 16, 30);
    public static final int colorTan = Color.rgb(228, 210, 171);

    public static GradientDrawable gradientBackground(Context context) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.rgb(255, 245, 210), Color.rgb(239, 209, 138), Color.rgb(255, 245, 213), Color.rgb(221, 178, 96)});
        // The radius is 10 dp, e.g. 20 px at density 2.
        drawable.setCornerRadius(10 * context.getResources().getDisplayMetrics().density);
        drawable.setStroke(1, colorGold);
        return drawable;
    }

    public static GradientDrawable roundedBox(Context context, int radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius * context.getResources().getDisplayMetrics().density);
        drawable.setStroke(1, colorTan);
        return drawable;
    }

    public static ImageView loadBrandIcon(Context context, String name, int size) {
        try {
            ImageView imageView = new ImageView(context);
            // The name selects brand/<name>.png.
            InputStream stream = context.getAssets().open("brand/" + name + ".png");
            try {
                imageView.setImageBitmap(BitmapFactory.decodeStream(stream));
            } catch (Throwable th) {
                CloseableKt.closeFinally(stream, th);
                throw th;
            }
            CloseableKt.closeFinally(stream, null);

            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // size is in dp and truncated to whole pixels, e.g. 48 at density 3 gives a 144 px
            // square.
            int px = (int) (size * imageView.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(px, px));
            // "logo" and "wechat" get their own labels; every other name falls through to the
            // third label.
            imageView.setContentDescription(name.equals("logo") ? "福星财神标志" : name.equals("wechat") ? "微信" : "支付宝");
            return imageView;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public static ImageView createOfficialAccountView(Context context) throws IOException {
        ImageView imageView = new ImageView(context);
        InputStream stream = context.getAssets().open("brand/official-account.jpg");
        try {
            imageView.setImageBitmap(BitmapFactory.decodeStream(stream));
        } catch (Throwable th) {
            CloseableKt.closeFinally(stream, th);
            throw th;
        }
        CloseableKt.closeFinally(stream, null);

        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.WHITE);
        imageView.setContentDescription("微信公众号二维码，点击放大联系客服");
        imageView.setOnClickListener(new ScreenClickListener(context, 1));
        return imageView;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
