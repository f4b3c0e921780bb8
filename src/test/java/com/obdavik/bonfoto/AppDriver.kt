package com.obdavik.bonfoto

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import backend.BackendServer
import com.google.android.material.navigation.NavigationView
import com.karumi.dexter.DexterActivity
import com.obdavik.bonfoto.frontend.MainActivity
import com.obdavik.bonfoto.logic.API.environments.BonFotoApiEnvironment
import com.obdavik.bonfoto.logic.engines.ConfigEngine
import com.obdavik.bonfoto.logic.engines.UserEngine
import com.obdavik.bonfoto.logic.models.RegisterUser
import com.obdavik.bonfoto.logic.models.UserData
import com.obdavik.bonfoto.logic.storage.SecureStorage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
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
    answerPermissionRequest()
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

/** Runs the main looper while frames are drawn, as the screen would, so animations finish. */
fun MainActivity.settleFrames() {
    val decor = window.decorView
    val canvas = Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888))
    repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        decor.draw(canvas)
    }
}

fun MainActivity.tap(id: Int) {
    check(findViewById<View>(id).performClick()) { "nothing handled the tap" }
    settleFrames()
}

fun MainActivity.shows(id: Int): Boolean = findViewById<View>(id)?.isShown == true

fun latestAlert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

/** Whether a progress HUD, a dialog that is no alert, is on screen. */
fun hudShowing(): Boolean = ShadowDialog.getShownDialogs().any { it !is AlertDialog && it.isShowing }

fun alertMessage(): String? = latestAlert()?.let { shadowOf(it).message?.toString() }

/** The permissions of the latest request answered. */
var permissionsAsked = emptyList<String>()

/**
 * Answers the permission request Dexter opened, granting it as the user would, and gives the
 * permissions asked; none when no request is open.
 */
fun answerPermissionRequest(): List<String> {
    val application = RuntimeEnvironment.getApplication()
    val intent = generateSequence { shadowOf(application).nextStartedActivity }
        .firstOrNull { it.component?.className == DexterActivity::class.java.name } ?: return emptyList()
    val dexter = Robolectric.buildActivity(DexterActivity::class.java, intent).setup().get()
    settle()
    val request = shadowOf(dexter).lastRequestedPermission
    shadowOf(application).grantPermissions(*request.requestedPermissions)
    val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
    dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
    settle()
    // The platform's own permission screen was recorded as started; it is answered above.
    shadowOf(application).nextStartedActivity
    permissionsAsked = request.requestedPermissions.toList()
    return permissionsAsked
}

fun MainActivity.type(id: Int, text: String) {
    findViewById<EditText>(id).setText(text)
}

fun MainActivity.pickMenuItem(id: Int) {
    findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(id, 0)
    settleFrames()
}

fun tapAlertButton(which: Int) {
    latestAlert()!!.getButton(which).performClick()
    settle()
}
