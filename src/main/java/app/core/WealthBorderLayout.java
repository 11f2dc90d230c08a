/*
 * Horizontal LinearLayout that paints its own background before its children: a diagonal gradient
 * fill, a faint row of tiles from brand/wealth-border.png along the bottom, and gold rules at the
 * top and bottom. The bitmap is decoded once in the constructor. setWillNotDraw(false) is needed,
 * because otherwise a layout skips onDraw.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.LinearLayout;

import java.io.InputStream;

import kotlin.io.CloseableKt;

public final class WealthBorderLayout extends LinearLayout {

    /**
     * One Paint serves the gradient, the tiles and the rules, so each stage resets what the
     * previous one set.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Bitmap borderBitmap;

    public WealthBorderLayout(Context context) {
        super(context);
        try {
            InputStream stream = context.getAssets().open("brand/wealth-border.png");
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (Throwable error) {
                CloseableKt.closeFinally(stream, error);
                throw error;
            }
            CloseableKt.closeFinally(stream, null);
            this.borderBitmap = bitmap;

            setWillNotDraw(false);
            setOrientation(LinearLayout.HORIZONTAL);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The gradient is rebuilt on each draw so it follows the current size.
        this.paint.setShader(new LinearGradient(0.0f, 0.0f, getWidth(), getHeight(), new int[]{-523, -400472, -1557}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), this.paint);
        this.paint.setShader(null);
        float density = getResources().getDisplayMetrics().density;
        float tileH = 18 * density;
        // Tiles are 18 dp tall and keep the bitmap's aspect ratio, e.g. a 100×50 bitmap at density
        // 2 is drawn 36 px tall and 72 px wide.
        float tileW = (tileH * this.borderBitmap.getWidth()) / this.borderBitmap.getHeight();
        this.paint.setAlpha(60);
        // Tile the border pattern along the bottom edge.
        float x = 0.0f;
        // Only whole tiles are drawn, so a strip narrower than one tile at the right stays bare; a
        // view narrower than a tile gets none.
        while (x + tileW <= getWidth()) {
            float x2 = x + tileW;
            canvas.drawBitmap(this.borderBitmap, null, new RectF(x, getHeight() - tileH, x2, getHeight()), this.paint);
            x = x2;
        }
        this.paint.setAlpha(255);
        this.paint.setColor(UiStyles.colorGold);
        // The top rule is 2 dp thick and the bottom rule 1 dp.
        canvas.drawRect(0.0f, 0.0f, getWidth(), 2 * density, this.paint);
        canvas.drawRect(0.0f, getHeight() - density, getWidth(), getHeight(), this.paint);
        super.onDraw(canvas);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
