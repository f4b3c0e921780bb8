package com.obdavik.bonfoto

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import backend.BackendServer
import com.google.android.material.navigation.NavigationView
import com.obdavik.bonfoto.frontend.MainActivity
import com.obdavik.bonfoto.logic.API.environments.BonFotoApiEnvironment
import com.obdavik.bonfoto.logic.engines.ConfigEngine
import com.obdavik.bonfoto.logic.engines.UserEngine
import com.obdavik.bonfoto.logic.models.RegisterUser
import com.obdavik.bonfoto.logic.models.UserData
import com.obdavik.bonfoto.logic.storage.SecureStorage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

private val server: BackendServer by lazy { BackendServer().start() }

/**
 * The backend stand-in, started once for the whole test run. The stored environment is set to
 * LOCAL and applied as MainActivity applies it, before any engine is built.
 */
val backend: BackendServer
    get() {
        SecureStorage.instance.putCurrentEnvironment("LOCAL")
        BonFotoApiEnvironment.current = BonFotoApiEnvironment.valueOf(SecureStorage.instance.getCurrentEnvironment()!!)
        return server
    }

/** Starts the app as Android would, pointed at the stand-in on this machine. */
fun launchApp(): ActivityController<MainActivity> {
    backend
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    settle()
    return controller
}

private var userCount = 0

/** A user of the stand-in, registered through UserEngine; each call makes a new one. */
fun registeredUser(): RegisterUser {
    backend
    val user = RegisterUser("Ana", "Berisha", "044111222", "Rr. Nena Tereze 1", "Prishtinë",
        "ana${++userCount}.${System.nanoTime()}@example.com", "sekret", 1)
    var done = false
    UserEngine.instance.registerUser(user) { _, _ -> done = true }
    settleUntil { done }
    return user
}

/** No user stored or in memory, and the first launch behind. */
fun signedOut() {
    backend
    SecureStorage.instance.deleteUserData()
    UserEngine.instance.userData = null
    SecureStorage.instance.putFirstTimeLaunch(true)
}

/** A later launch with a logged-in user, which opens home. */
fun launchLoggedIn(user: RegisterUser = registeredUser()): MainActivity {
    signedOut()
    var logged: UserData? = null
    UserEngine.instance.login(user.email, user.password) { data, _ -> logged = data }
    settleUntil { logged != null }
    if (ConfigEngine.instance.config == null) {
        ConfigEngine.instance.getConfiguration { _, _ -> }
        settleUntil { ConfigEngine.instance.config != null }
    }
    return launchApp().get()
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

fun MainActivity.type(id: Int, text: String) {
    findViewById<EditText>(id).setText(text)
}

fun MainActivity.pickMenuItem(id: Int) {
    findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(id, 0)
    settle()
}

fun tapAlertButton(which: Int) {
    latestAlert()!!.getButton(which).performClick()
    settle()
}
