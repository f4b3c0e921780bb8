package com.obdavik.bonfoto

import android.graphics.Bitmap
import android.graphics.Canvas
import com.obdavik.bonfoto.frontend.MainActivity
import com.obdavik.bonfoto.logic.storage.SecureStorage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Starts the app under Robolectric as its host, against the backend stand-in already running on
 * this machine, and saves the screen it shows as target/screen.png. The plain test run leaves it
 * out; the README gives its command.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        SecureStorage.instance.putCurrentEnvironment("LOCAL")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(20) { settle() }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved the screen to target/screen.png")
    }
}
