package com.obdavik.bonfoto

import com.obdavik.bonfoto.logic.storage.SecureStorage
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun firstLaunchShowsTheFirstTimeScreenOnce() {
        SecureStorage.instance.putFirstTimeLaunch(false)
        SecureStorage.instance.deleteUserData()

        val first = launchApp().get()
        assertTrue(first.shows(R.id.first_time_screen_dismiss_button))
        assertTrue(SecureStorage.instance.getFirstTimeLaunch()!!)

        first.tap(R.id.first_time_screen_dismiss_button)
        assertTrue(first.shows(R.id.start_screen_login_button))
        assertFalse(first.shows(R.id.first_time_screen_dismiss_button))

        val second = launchApp().get()
        assertTrue(second.shows(R.id.start_screen_register_button))
        assertFalse(second.shows(R.id.first_time_screen_dismiss_button))
    }
}
