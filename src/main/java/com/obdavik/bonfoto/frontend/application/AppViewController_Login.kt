/*
 * Adds login and home navigation to AppViewController. The login screen's button handler shows a
 * progress HUD and calls UserEngine.login. On failure it shows an alert with the error's title and
 * description; on success it replaces the child router's root with home.
 */
package com.obdavik.bonfoto.frontend.application

import android.app.AlertDialog

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.obdavik.bonfoto.R
import com.obdavik.bonfoto.frontend.home.HomeViewController
import com.obdavik.bonfoto.frontend.login.LoginViewController
import com.obdavik.bonfoto.logic.engines.UserEngine

fun AppViewController.showLoginViewController() {
    val loginViewController = LoginViewController()
    // The HUD is dismissed first inside the callback, so it is cleared on both the error path and
    // the success path.
    loginViewController.loginButtonClickHandler = { username: String, password: String ->
        this@showLoginViewController.showProgressHUD()

        UserEngine.instance.login(username, password) { user, error ->
            this@showLoginViewController.dismissProgressHUD()

            if (error != null) {// Construct an alert dialog
                // With no activity the builder is null and every following call is skipped, so the
                // error is not displayed.
                val alertDialog = this@showLoginViewController.activity?.let {
                    AlertDialog.Builder(it)
                }

                alertDialog?.setTitle(error.title)
                alertDialog?.setMessage(error.description)
                alertDialog?.setPositiveButton(R.string.ok, null)
                alertDialog?.show()

            } else {// Move to the home view when login is successful
                // showHomeController sets home as root, which removes login and start from the
                // back stack, and unlocks the drawer.
                this@showLoginViewController.showHomeController()
            }
        }
    }

    // Pushed with a vertical transition on top of the current screen; nothing is shown when
    // contentContainer is null.
    this.getChildRouter()?.let {
        val transaction = RouterTransaction.with(loginViewController)
                .pushChangeHandler(VerticalChangeHandler())
                .popChangeHandler(VerticalChangeHandler())
        it.pushController(transaction)
    }
}


/**
 * Differs from showHomeController by also checking the home menu item and by using a fade
 * transition; the drawer is unlocked before the root is replaced.
 */
fun AppViewController.showHomeViewController() {
    this.navigationView?.setCheckedItem(R.id.menu_item__home)
    DrawerLayoutProvider.unlockDrawer()
    this.getChildRouter()?.let({
        val transaction: RouterTransaction = RouterTransaction.with(HomeViewController())
                .pushChangeHandler(FadeChangeHandler())
                .popChangeHandler(FadeChangeHandler())
        it.setRoot(transaction)
    })
}
