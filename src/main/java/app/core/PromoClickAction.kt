/*
 * Maps a numeric action code to a tap behaviour on PromoActivity: copying text, dialling, opening
 * the contact page or playing the video.
 */
package app.core

import android.content.Intent
import android.net.Uri
import cn.valletix.mobile.PromoActivity

class PromoClickAction(private val activity: PromoActivity, private val action: Int) : () -> Unit {
    override fun invoke() {
        when (action) {
            0 -> activity.copy("示例公众号", "公众号名称")
            1 -> activity.open(Intent(Intent.ACTION_DIAL, Uri.parse("tel:13000000000")))
            2 -> activity.copy("13000000000")
            3 -> activity.startActivity(Intent(activity, PromoActivity::class.java).putExtra("page", "contact"))
            4 -> activity.openVideo()
            else -> activity.startActivity(Intent(activity, PromoActivity::class.java).putExtra("page", "contact"))
        }
    }
}
