/*
 * Shows one picture from the assets at full width, scrolling when it is taller than the screen:
 * setup/<name>.jpg for the "setup" or "guide" extra, or brand/official-account.jpg when
 * "officialAccount" is true. A tap anywhere closes it through ScreenClickListener and onViewClick.
 * A picture that cannot be read closes the screen with a toast.
 */
package cn.valletix.mobile

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Toast
import app.core.ScreenClickListener
import app.core.UiStyles

class ScreenshotActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val path = if (intent.getBooleanExtra("officialAccount", false)) {
            "brand/official-account.jpg"
        } else {
            "setup/${intent.getStringExtra("setup") ?: intent.getStringExtra("guide")}.jpg"
        }
        val bitmap = runCatching { assets.open(path).use { BitmapFactory.decodeStream(it) } }.getOrNull()
        if (bitmap == null) {
            Toast.makeText(this, "图片无法打开", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        window.statusBarColor = UiStyles.colorCream
        val close = ScreenClickListener(this, 2)
        val image = ImageView(this).apply {
            setImageBitmap(bitmap)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "点击关闭"
            setOnClickListener(close)
        }
        setContentView(ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(UiStyles.colorCream)
            setOnClickListener(close)
            addView(image)
        })
    }

    companion object {
        /**
         * ScreenClickListener's default kind: any tap closes the screen.
         */
        @JvmStatic
        fun onViewClick(activity: ScreenshotActivity, v: View) {
            activity.finish()
        }
    }
}
