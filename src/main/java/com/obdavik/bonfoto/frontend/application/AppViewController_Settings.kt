/*
 * Adds an AppViewController extension that makes a settings screen the root of its child router,
 * with fade transitions on push and pop. Before that, it sets two callbacks on the settings
 * controller. Sign-out first asks for confirmation in a dialog. Login opens the login screen.
 */
package com.obdavik.bonfoto.frontend.application

import android.app.AlertDialog
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.obdavik.bonfoto.R
import com.obdavik.bonfoto.frontend.settings.SettingsViewController
import com.obdavik.bonfoto.logic.engines.UserEngine
import com.obdavik.bonfoto.logic.engines.UserSignOutReason

fun AppViewController.showSettingsViewController() {

    val settingsViewController = SettingsViewController()
    settingsViewController.setSignOutHandler {
        val builder = AlertDialog.Builder(this.activity)

        builder.setTitle(this.resources?.getString(R.string.log_out))
        builder.setMessage(this.resources?.getString(R.string.do_you_want_to_logout))

        // A null listener means the negative button only closes the dialog.
        builder.setNegativeButton(this.resources?.getString(R.string.no), null)
        builder.setPositiveButton(this.resources?.getString(R.string.yes), { _, _ ->
            UserEngine.instance.signOut(UserSignOutReason.UserIntention)
        })

        builder.show()
    }
    settingsViewController.setLoginHandler {
        this.showLoginViewController()
    }

    this.getChildRouter()?.setRoot(RouterTransaction.with(settingsViewController).pushChangeHandler(FadeChangeHandler()).popChangeHandler(FadeChangeHandler()))
}
