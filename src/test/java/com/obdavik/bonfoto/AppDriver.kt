package com.obdavik.bonfoto

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import backend.BackendServer
import com.obdavik.bonfoto.frontend.MainActivity
import com.obdavik.bonfoto.logic.storage.SecureStorage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** The backend stand-in, started once for the whole test run. */
val backend: BackendServer by lazy { BackendServer().start() }

/** Starts the app as Android would, pointed at the stand-in on this machine. */
fun launchApp(): ActivityController<MainActivity> {
    backend
    SecureStorage.instance.putCurrentEnvironment("LOCAL")
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    settle()
    return controller
}

/** Runs what is due on the main looper, letting screen changes finish. */
fun settle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** Runs the main looper until the condition holds, while io threads answer. */
fun settleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    settle()
}

fun MainActivity.tap(id: Int) {
    check(findViewById<View>(id).performClick()) { "nothing handled the tap" }
    settle()
}

fun MainActivity.shows(id: Int): Boolean = findViewById<View>(id)?.isShown == true

fun latestAlert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

fun alertMessage(): String? = latestAlert()?.let { shadowOf(it).message?.toString() }
