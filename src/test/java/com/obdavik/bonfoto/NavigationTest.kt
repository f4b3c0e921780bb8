/*
 * Checks navigation around MainActivity: which screen a launch opens, the drawer's lock mode for
 * signed-in and signed-out users, the screen and URL of each drawer item, and the contact dialog's
 * call and Messenger choices. Screens are reached through tap and pickMenuItem, which draw frames
 * so drawer animations finish before isDrawerOpen is read.
 */
package com.obdavik.bonfoto

import android.Manifest.permission.CALL_PHONE
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.Gravity.START
import android.webkit.WebView
import androidx.drawerlayout.widget.DrawerLayout
import com.obdavik.bonfoto.frontend.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    private val MainActivity.drawer get() = findViewById<DrawerLayout>(R.id.new_drawer_layout)

    /**
     * Lock mode of the drawer for the navigation view. LOCKED_CLOSED keeps signed-out screens from
     * opening it.
     */
    private fun MainActivity.drawerLock() = drawer.getDrawerLockMode(findViewById(R.id.navigation_view))

    @Test
    fun laterLaunchWithAUserGoesHome() {
        // After a login and a config fetch, launching opens home with the drawer unlocked.
        val app = launchLoggedIn()
        assertTrue(app.shows(R.id.home_menu_button))
        assertFalse(app.shows(R.id.start_screen_login_button))
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, app.drawerLock())
    }

    @Test
    fun startScreenOpensRegisterAndLoginWithTheDrawerLocked() {
        signedOut()
        val app = launchApp().get()
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, app.drawerLock())

        app.tap(R.id.start_screen_register_button)
        assertTrue(app.shows(R.id.register_screen_register_button))
        // Back from register returns to the start screen. settle lets the pop finish, since
        // onBackPressed does not run the looper.
        app.onBackPressed()
        settle()
        app.tap(R.id.start_screen_login_button)
        assertTrue(app.shows(R.id.login_screen_login_button))
    }

    @Test
    fun drawerMenuItemsActAndCloseTheDrawer() {
        val app = launchLoggedIn()
        // Each item, with a view of the screen it shows and that screen's menu button.
        val items = listOf(
            Triple(R.id.menu_item__about, R.id.about_us_web_view_webview, R.id.about_us_menu_button),
            Triple(R.id.menu_item__help, R.id.help_screen_web_view_webview, R.id.help_screen_menu_button),
            Triple(R.id.menu_item__privacy_policy, R.id.privacy_policy_web_view_webview, R.id.privacy_policy_menu_button),
            Triple(R.id.menu_item__settings, R.id.settings_app_version, R.id.settings_menu_button),
            Triple(R.id.menu_item__home, R.id.choose_pictures_button, R.id.home_menu_button)
        )
        // Each screen has its own menu button, so the loop opens the drawer with the button of the
        // screen the previous item left, starting from home.
        var menuButton = R.id.home_menu_button
        for ((item, shown, nextMenuButton) in items) {
            app.tap(menuButton)
            assertTrue(app.drawer.isDrawerOpen(START))
            app.pickMenuItem(item)
            assertTrue(app.shows(shown))
            assertFalse(app.drawer.isDrawerOpen(START))
            menuButton = nextMenuButton
        }

        app.tap(menuButton)
        ShadowAlertDialog.reset()
        // Contact shows a dialog titled with R.string.contact instead of a new screen, and it
        // still closes the drawer.
        app.pickMenuItem(R.id.menu_item__contact)
        assertEquals(app.getString(R.string.contact), shadowOf(latestAlert()).title)
        assertFalse(app.drawer.isDrawerOpen(START))
    }

    @Test
    fun pagesLoadTheirUrls() {
        val app = launchLoggedIn()
        val pages = listOf(
            Triple(R.id.menu_item__about, R.id.about_us_web_view_webview, "about"),
            Triple(R.id.menu_item__help, R.id.help_screen_web_view_webview, "help"),
            Triple(R.id.menu_item__privacy_policy, R.id.privacy_policy_web_view_webview, "privacy")
        )
        for ((item, webView, page) in pages) {
            app.pickMenuItem(item)
            val url = shadowOf(app.findViewById<WebView>(webView)).lastLoadedUrl
            // Every page loads the same base address followed by its own page name; for example,
            // help gives .../about/help.html.
            assertEquals("http://admin.photostudio.example/public/about/$page.html", url)
        }
    }

    @Test
    fun contactDialogCallsOrOpensMessenger() {
        val app = launchLoggedIn()
        val application = RuntimeEnvironment.getApplication()
        app.tap(R.id.home_contact_button)
        // The contact button asks only for CALL_PHONE. The positive button opens the dialer with
        // the number through ACTION_DIAL rather than placing a call.
        assertEquals(listOf(CALL_PHONE), answerPermissionRequest())
        tapAlertButton(DialogInterface.BUTTON_POSITIVE)
        val dial = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:+38340000000"), dial.data)

        // From here on Robolectric starts only intents that resolve. With no Messenger handler,
        // the negative button ends in a toast instead of an activity.
        shadowOf(application).checkActivities(true)
        app.tap(R.id.home_contact_button)
        answerPermissionRequest()
        tapAlertButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Ju nuk keni Facebook Messenger të instaluar në telefon!", ShadowToast.getTextOfLatestToast())

        val messenger = Intent(Intent.ACTION_VIEW, Uri.parse("fb-messenger://user/000000000000000"))
        // Once a resolver is registered for the fb-messenger URI, the same button starts that
        // intent.
        val handler = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.facebook.orca"; name = "Messenger" } }
        shadowOf(application.packageManager).addResolveInfoForIntent(messenger, handler)
        app.tap(R.id.home_contact_button)
        answerPermissionRequest()
        tapAlertButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(messenger.data, shadowOf(application).nextStartedActivity.data)
    }
}
