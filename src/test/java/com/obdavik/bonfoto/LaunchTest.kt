/*
 * Checks the first launch. With the first-launch flag false and the images and config cleared, the
 * app shows the first-time screen, sets the flag, creates the documents directory, asks for the
 * storage and camera permissions and fetches the config. Dismissing opens the start screen, and a
 * second launch skips the first-time screen.
 */
package com.obdavik.bonfoto

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import com.obdavik.bonfoto.logic.engines.ConfigEngine
import com.obdavik.bonfoto.logic.engines.ImagesEngine
import com.obdavik.bonfoto.logic.storage.SecureStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun firstLaunchShowsTheFirstTimeScreenOnce() {
        signedOut()
        // signedOut() sets the flag to true; setting it to false here makes this launch count as
        // the first.
        SecureStorage.instance.putFirstTimeLaunch(false)

        ImagesEngine.instance.clearAllFiles()
        SecureStorage.instance.deleteAppConfig()
        ConfigEngine.instance.config = null

        val first = launchApp().get()
        assertTrue(first.shows(R.id.first_time_screen_dismiss_button))
        assertTrue(SecureStorage.instance.getFirstTimeLaunch()!!)
        assertTrue(ImagesEngine.instance.documentsDirectoryExists())
        assertEquals(setOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA), permissionsAsked.toSet())
        // The config arrives on an io thread, so the test waits for it before dismissing.
        settleUntil { SecureStorage.instance.getConfig() != null }

        first.tap(R.id.first_time_screen_dismiss_button)
        assertTrue(first.shows(R.id.start_screen_login_button))
        assertFalse(first.shows(R.id.first_time_screen_dismiss_button))

        val second = launchApp().get()
        assertTrue(second.shows(R.id.start_screen_register_button))
        assertFalse(second.shows(R.id.first_time_screen_dismiss_button))
    }
}
