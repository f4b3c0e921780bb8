/*
 * Gives the navigation drawer its behavior through AppViewController extension functions. A menu
 * listener maps each item id to one of the controller's show methods, marks the item checked and
 * closes the drawer through DrawerLayoutProvider. A second function copies the signed-in user's
 * name from UserEngine into the header views inflated in onCreateView.
 */
package com.obdavik.bonfoto.frontend.application

import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.obdavik.bonfoto.R
import com.obdavik.bonfoto.logic.engines.UserEngine
import com.google.android.material.navigation.NavigationView

/**
 *  Setup all the stuff for
 *      1. Drawer layout
 *      2. Navigation view
 */

fun AppViewController.setupDrawerContent(navigationView: NavigationView) {
    navigationView.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
            when (menuItem.itemId) {
                R.id.menu_item__home -> {
                    this@setupDrawerContent.showHomeController()
                }
                R.id.menu_item__about -> {
                    this@setupDrawerContent.showAboutUsViewController()
                }
                R.id.menu_item__help -> {
                    this@setupDrawerContent.showHelpViewController()
                }
                R.id.menu_item__contact -> {
                    this@setupDrawerContent.showContactDialog()
                }
                R.id.menu_item__settings -> {
                    this@setupDrawerContent.showSettingsViewController()
                }
                R.id.menu_item__privacy_policy -> {
                    this@setupDrawerContent.showPrivacyPolicyViewController()
                }
                else -> {
                }
            }
            // Every selected item is marked checked, including ids that no branch handles.
            // Returning true makes the NavigationView show the item as selected.
            menuItem.setChecked(true)
            // Close the navigation drawer when an item is selected.
            DrawerLayoutProvider.closeDrawer()
            return true
        }
    })
}

/**
 * Does nothing when UserEngine holds no user data or the header was never inflated; missing or
 * non-TextView views are skipped by the safe casts.
 */
fun AppViewController.updateUserDataInMenuHeader() {
    var userData = UserEngine.instance.userData
    if (userData != null) {
        // For a name N, the greeting view shows "N," with a trailing comma and the second view
        // shows N alone.
        var helloTextView = this@updateUserDataInMenuHeader.navigationHeader?.
                findViewById<View>(R.id.hello_text_view)

        (helloTextView as? TextView)?.text = "${userData.name},"
        var fullName = this@updateUserDataInMenuHeader.navigationHeader?.
                                        findViewById<View>(R.id.firstname_lastname_text_view)

        (fullName as? TextView)?.text = "${userData.name}"

    }

}
