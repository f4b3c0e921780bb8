/*
 * Drives the register, login, settings, logout and edit-profile screens of MainActivity end to end
 * under Robolectric against the local BackendServer, using the AppDriver helpers. Most tests start
 * from signedOut() or launchLoggedIn(), so SecureStorage and UserEngine hold a known user state
 * before the activity is built. Server answers come back on io threads, so these tests wait with
 * settleUntil rather than a plain settle. ShadowAlertDialog is reset before each tap whose alert
 * comes from the server, so the wait ends on the new dialog and not on an earlier one.
 */
package com.obdavik.bonfoto

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.obdavik.bonfoto.frontend.MainActivity
import com.obdavik.bonfoto.logic.engines.UserEngine
import com.obdavik.bonfoto.logic.models.UserData
import com.obdavik.bonfoto.logic.models.auth.Authorization
import com.obdavik.bonfoto.logic.storage.SecureStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * Fills all eight register fields. The password is always "sekret" and the confirmation
     * defaults to the same value, so only a caller testing a mismatch passes another one.
     */
    private fun MainActivity.fillRegisterForm(email: String, confirm: String = "sekret") {
        type(R.id.register_name_edit_text, "Drita")
        type(R.id.register_lastname_edit_text, "Krasniqi")
        type(R.id.register_phone_edit_text, "049333444")
        type(R.id.register_address_edit_text, "Rr. Agim Ramadani 5")
        type(R.id.register_city_edit_text, "Pejë")
        type(R.id.register_email_edit_text, email)
        type(R.id.register_password_edit_text, "sekret")
        type(R.id.register_verify_password_edit_text, confirm)
    }

    /**
     * Resets the dialog record before tapping, so a null result means this tap raised no alert; a
     * message left by an earlier tap is never returned.
     */
    private fun MainActivity.registerAlert(): String? {
        ShadowAlertDialog.reset()
        tap(R.id.register_screen_register_button)
        return alertMessage()
    }

    /**
     * Opens the register screen from the start screen that launchApp shows after signedOut(), and
     * returns the activity so calls can be chained.
     */
    private fun MainActivity.openRegister(): MainActivity {
        tap(R.id.start_screen_register_button)
        return this
    }

    @Test
    fun registerChecksInOrderThenOpensLogin() {
        signedOut()
        val app = launchApp().get().openRegister()
        // nanoTime makes the address unique on each run, because the server keeps accounts between
        // tests and rejects an email it already holds (see registerShowsTheServerError).
        val email = "drita.${System.nanoTime()}@example.com"

        // The checks fire one at a time in this order: empty form, password mismatch, malformed
        // email, then the unaccepted terms switch. Each step fixes only the field the previous
        // alert named, so every alert also shows that the earlier checks now pass.
        assertEquals("Të gjitha fushat duhet të plotësohen!", app.registerAlert())
        app.fillRegisterForm("drita-at-example", confirm = "tjeter")
        assertEquals("Fjalëkalimi nuk përputhet!", app.registerAlert())
        app.type(R.id.register_verify_password_edit_text, "sekret")
        assertEquals("Email-i është gabim!", app.registerAlert())
        app.type(R.id.register_email_edit_text, email)
        assertEquals("Duhet t'i pranoni kushtet dhe përmbajtjen e kontrates përpara se të vazhdoni!", app.registerAlert())

        // Once the terms are accepted, the request reaches the server. Success replaces the
        // register screen with login and leaves a success alert behind.
        app.findViewById<View>(R.id.accept_privacy_policy_switch).performClick()
        app.tap(R.id.register_screen_register_button)
        settleUntil { app.shows(R.id.login_screen_login_button) }
        assertFalse(app.shows(R.id.register_screen_register_button))
        assertEquals("Regjistrimi i suksesshëm", shadowOf(latestAlert()).title)

        var logged: UserData? = null
        // Logging in with the new account through UserEngine directly shows that the server stored
        // the form, the city included.
        UserEngine.instance.login(email, "sekret") { user, _ -> logged = user }
        settleUntil { logged != null }
        assertEquals("Pejë", logged!!.city)
    }

    @Test
    fun registerShowsTheServerError() {
        // registeredUser() has already created this email, so the second registration gets the
        // server's duplicate error. The alert shows the server's title and message, and the
        // register screen stays.
        val taken = registeredUser().email
        signedOut()
        val app = launchApp().get().openRegister()
        app.fillRegisterForm(taken)
        app.findViewById<View>(R.id.accept_privacy_policy_switch).performClick()
        ShadowAlertDialog.reset()
        app.tap(R.id.register_screen_register_button)
        settleUntil { latestAlert() != null }

        assertEquals("Regjistrimi dështoi", shadowOf(latestAlert()).title)
        assertEquals("Ky email është i regjistruar: $taken", alertMessage())
        assertTrue(app.shows(R.id.register_screen_register_button))
    }

    private fun openLogin(): MainActivity {
        signedOut()
        val app = launchApp().get()
        app.tap(R.id.start_screen_login_button)
        return app
    }

    @Test
    fun loginOpensHomeWithTheUserInTheDrawer() {
        val user = registeredUser()
        val app = openLogin()
        val loginButton = app.findViewById<View>(R.id.login_screen_login_button)
        // The login button stays disabled until both the email and the password hold text; filling
        // the email alone is not enough.
        assertFalse(loginButton.isEnabled)
        app.type(R.id.login_username_edit_text, user.email)
        assertFalse(loginButton.isEnabled)
        app.type(R.id.login_password_edit_text, user.password)
        assertTrue(loginButton.isEnabled)

        app.tap(R.id.login_screen_login_button)
        settleUntil { app.shows(R.id.home_menu_button) }

        // A successful login stores the user in SecureStorage, unlocks the drawer and writes the
        // first name into both header views.
        assertEquals(user.email, SecureStorage.instance.getUserData()!!.email)
        val drawer = app.findViewById<DrawerLayout>(R.id.new_drawer_layout)
        val navigation = app.findViewById<NavigationView>(R.id.navigation_view)
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(navigation))
        val header = navigation.getHeaderView(0)
        assertEquals("Ana,", header.findViewById<TextView>(R.id.hello_text_view).text.toString())
        assertEquals("Ana", header.findViewById<TextView>(R.id.firstname_lastname_text_view).text.toString())
        // Home is the root: Back leaves the app rather than returning to login.
        app.onBackPressed()
        assertTrue(app.isFinishing)
    }

    @Test
    fun loginFailureShowsTheServerError() {
        val user = registeredUser()
        val app = openLogin()
        app.type(R.id.login_username_edit_text, user.email)
        // A wrong password brings the server's error alert, stores no user and keeps the login
        // screen.
        app.type(R.id.login_password_edit_text, "gabim")
        ShadowAlertDialog.reset()
        app.tap(R.id.login_screen_login_button)
        settleUntil { latestAlert() != null }

        assertEquals("Kyçja dështoi", shadowOf(latestAlert()).title)
        assertEquals("Email-i ose fjalëkalimi është gabim!", alertMessage())
        assertNull(SecureStorage.instance.getUserData())
        assertTrue(app.shows(R.id.login_screen_login_button))
    }

    @Test
    fun settingsShowTheUserAndLogoutSignsOut() {
        val app = launchLoggedIn()
        app.pickMenuItem(R.id.menu_item__settings)

        assertEquals("Ana Berisha", app.findViewById<TextView>(R.id.personal_data_title).text.toString())
        assertEquals("Versioni 1.0", app.findViewById<TextView>(R.id.settings_app_version).text.toString())
        assertTrue(app.shows(R.id.logout_section))
        assertFalse(app.shows(R.id.login_section))

        // An authorization is stored first, so the assertions after logout show that confirming
        // clears it together with the user data.
        SecureStorage.instance.putAuthorization(Authorization(null, "Bearer", 3600, "r", "i", "a", "", ""))
        app.tap(R.id.logout_section)
        assertEquals("A dëshironi të çkyçeni?", alertMessage())
        // Confirming logout returns to the start screen and locks the drawer closed again, as for
        // a signed-out start.
        tapAlertButton(DialogInterface.BUTTON_POSITIVE)

        assertNull(SecureStorage.instance.getUserData())
        assertNull(SecureStorage.instance.getAuthorization())
        assertFalse(UserEngine.instance.isUserLoggedIn())
        assertTrue(app.shows(R.id.start_screen_login_button))
        val drawer = app.findViewById<DrawerLayout>(R.id.new_drawer_layout)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(app.findViewById<View>(R.id.navigation_view)))
    }

    @Test
    fun settingsWithoutUserOfferLogin() {
        val app = launchLoggedIn()
        // signedOut() runs after home is already up, so the settings screen is built with no user
        // even though the app went through login.
        signedOut()
        app.pickMenuItem(R.id.menu_item__settings)

        assertFalse(app.shows(R.id.personal_data_section))
        assertFalse(app.shows(R.id.logout_section))
        app.tap(R.id.login_section)
        assertTrue(app.shows(R.id.login_screen_login_button))
    }

    @Test
    fun editUserDataChecksThenSavesAndCloses() {
        val user = registeredUser()
        val app = launchLoggedIn(user)
        app.pickMenuItem(R.id.menu_item__settings)
        app.tap(R.id.personal_data_section)

        val name = app.findViewById<EditText>(R.id.edit_user_screen_name_edit_text)
        assertEquals("Ana", name.text.toString())
        assertEquals(user.email, app.findViewById<EditText>(R.id.edit_user_screen_email_edit_text).text.toString())

        // An emptied phone field trips the empty-fields check before the email check is reached;
        // the malformed email is caught on the next tap.
        app.type(R.id.edit_user_screen_phone_edit_text, "")
        app.tap(R.id.edit_user_screen_send_button)
        assertEquals("Të gjitha fushat duhet të plotësohen!", alertMessage())
        app.type(R.id.edit_user_screen_phone_edit_text, "045999888")
        app.type(R.id.edit_user_screen_email_edit_text, "ana.example.com")
        app.tap(R.id.edit_user_screen_send_button)
        assertEquals("Email-i është gabim!", alertMessage())

        app.type(R.id.edit_user_screen_email_edit_text, user.email)
        app.type(R.id.edit_user_screen_name_edit_text, "Anita")
        // The reset lets settleUntil wait for the alert of the save request instead of the
        // validation alert still on record.
        ShadowAlertDialog.reset()
        app.tap(R.id.edit_user_screen_send_button)
        settleUntil { latestAlert() != null }

        // The saved values reach both SecureStorage and the in-memory UserEngine user. Dismissing
        // the alert closes the edit screen and shows settings again.
        assertEquals("Të dhënat u ndryshuan me sukses!", alertMessage())
        assertEquals("Anita", SecureStorage.instance.getUserData()!!.name)
        assertEquals("045999888", UserEngine.instance.userData!!.phone)
        tapAlertButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(app.shows(R.id.edit_user_screen_send_button))
        assertTrue(app.shows(R.id.personal_data_section))
    }

    @Test
    fun editUserDataFailureKeepsTheScreen() {
        val app = launchLoggedIn()
        // An id the server does not know makes the update fail, so the generic error alert appears
        // and the edit screen remains.
        UserEngine.instance.userData = UserEngine.instance.userData!!.copy(id = 9999)
        app.pickMenuItem(R.id.menu_item__settings)
        app.tap(R.id.personal_data_section)
        ShadowAlertDialog.reset()
        app.tap(R.id.edit_user_screen_send_button)
        settleUntil { latestAlert() != null }

        assertEquals("Ndodhi një gabim! Provo përsëri më vonë!", alertMessage())
        assertTrue(app.shows(R.id.edit_user_screen_send_button))
    }
}
