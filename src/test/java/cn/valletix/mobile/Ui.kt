/*
 * Test helpers: the host's part before each test, tapping a view or a dialog button by its text as
 * a user would, and letting work on other threads (licence, updates) land on the main thread.
 */
package cn.valletix.mobile

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.core.PlayerCleanupTask
import host.HostSetup
import host.Screen
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The host's part (HostSetup), and no announcement or install permission left over from an earlier test. */
fun host() {
    HostSetup.install(RuntimeEnvironment.getApplication())
    PlayerCleanupTask().run()
    // A static of Robolectric's that outlives a test.
    shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(false)
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until done() holds, for at most the given time; returns done(). */
fun settle(millis: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (true) {
        idle()
        if (done() || System.currentTimeMillis() > end) return done()
        Thread.sleep(50)
    }
}

/** The first shown view under root whose text is exactly text. */
fun find(root: View, text: String): View? {
    if (!root.isShown) return null
    if (root is TextView && root.text.toString().trim() == text) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
    return null
}

/** Taps the view showing text in the activity, or in the dialog on top when the activity has none. */
fun Activity.tap(text: String) {
    val view = find(window.decorView, text) ?: dialog()?.let { find(it.window!!.decorView, text) }
        ?: throw AssertionError("no \"$text\" on screen:\n" + Screen.dump(this))
    view.performClick()
    idle()
}

fun Activity.texts(): List<String> = Screen.texts(this)

fun Activity.shows(text: String) = texts().any { it.contains(text) }

fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

/** The message of the dialog on top, or "" without one. */
fun dialogMessage(): String = dialog()?.let { shadowOf(it).message?.toString() }.orEmpty()

/** Presses a button (AlertDialog.BUTTON_POSITIVE, _NEGATIVE, _NEUTRAL) of the dialog on top. */
fun press(which: Int) {
    dialog()!!.getButton(which).performClick()
    idle()
}
