/*
 * Throwaway smoke test of the build's test set-up: Robolectric starts MainActivity from the
 * manifest with the host's part (stubs/host/HostSetup) and the home screen offers 进入收款大屏.
 */
package cn.valletix.mobile

import android.os.Looper
import host.HostSetup
import host.Screen
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Before
    fun host() = HostSetup.install(RuntimeEnvironment.getApplication())

    @Test
    fun homeScreenOffersTheBigScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val texts = Screen.texts(activity)
        assertTrue(texts.toString(), texts.any { it.contains("进入收款大屏") })
    }
}
