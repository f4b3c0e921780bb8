/*
 * Builds the settings screen. It inflates the layout and wires the menu button to open the
 * navigation drawer, the personal-data row to push the edit screen, and the sign-out and login
 * rows to callbacks supplied from outside. It puts the user's name in the title and builds the
 * version label from the package info. updateView then shows either the personal-data and sign-out
 * rows or only the login row, depending on whether UserEngine reports a logged-in user. The
 * callbacks are plain fields read at tap time, so they can be set before or after the view exists.
 */
package com.obdavik.bonfoto.frontend.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.obdavik.bonfoto.R
import com.obdavik.bonfoto.frontend.application.DrawerLayoutProvider
import com.obdavik.bonfoto.frontend.edituserdata.EditUserDataViewController
import com.obdavik.bonfoto.logic.engines.UserEngine
import com.obdavik.bonfoto.logic.models.UserData
import com.obdavik.bonfoto.shared.frontend.controller.basecontroller.BaseController

import io.reactivex.disposables.CompositeDisposable

class SettingsViewController: BaseController() {
    private var mMenuButton : Button? = null
    private var userDataRow: RelativeLayout? = null
    private var signOutRow: RelativeLayout? = null
    private var loginRow: RelativeLayout? = null
    private var versionNumberTextView: TextView? = null
    /**
     * Holds the user-data subscription made in onCreateView and is cleared only in onDestroy, so
     * the subscription follows the controller's lifetime rather than its view's.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Both callbacks stay null until the owner sets them, and while null a tap on the matching row
     * does nothing.
     */
    private var signOutHandler: (() -> Unit)?  = null
    private var loginHandler: (() -> Unit)?  = null



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.settings_controller_layout, container, false)

        mMenuButton = view.findViewById(R.id.settings_menu_button) as Button
        mMenuButton!!.setOnClickListener{
            DrawerLayoutProvider.openDrawer()
        }

        userDataRow = view.findViewById(R.id.personal_data_section)
        userDataRow?.setOnClickListener {
            // Pushes the edit screen onto this controller's router, sliding horizontally both in
            // and back out.
            router.pushController(
                    RouterTransaction.with(
                            EditUserDataViewController())
                            .pushChangeHandler(HorizontalChangeHandler())
                            .popChangeHandler(HorizontalChangeHandler())
            )
        }

        signOutRow = view.findViewById(R.id.logout_section)
        signOutRow?.setOnClickListener {
            this.signOutHandler?.invoke()
        }

        loginRow  = view.findViewById(R.id.login_section)
        loginRow?.setOnClickListener {
            loginHandler?.invoke()
        }

        // Subscription is kept but changes are not acted upon
        compositeDisposable.add(UserEngine.instance.listenUserDataChanged(UserData::class.java)
                .subscribe {
                })

        val userDataTitle = view.findViewById(R.id.personal_data_title) as TextView
        val userDataSubtitle = view.findViewById(R.id.personal_data_subtitle) as TextView

        val data = UserEngine.instance.userData

        // With no user data the title keeps whatever text the layout gives it.
        if (data != null) {
            userDataTitle.text = data.name + " " + data.lastName
        }

        // The label is the app_version string, a space, then versionName read from the package
        // info with no extra flags.
        val appPrefix = activity?.resources?.getString(R.string.app_version)
        var appSuffix: String? = null

        activity?.let {
            appSuffix = it.packageManager?.getPackageInfo(activity?.packageName, 0)?.versionName
        }

        versionNumberTextView = (view.findViewById(R.id.settings_app_version))
        versionNumberTextView?.text = "$appPrefix $appSuffix"

        // Runs only after every row field is assigned, because the visibility changes go through
        // safe calls that skip null rows.
        updateView()
        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
    }

    /**
     * Public so the owner can refresh the rows after a login or sign-out. Called before
     * onCreateView, it changes nothing because the row fields are still null.
     */
    fun updateView() {
        if (UserEngine.instance.isUserLoggedIn()){
            userDataRow?.visibility = View.VISIBLE
            signOutRow?.visibility = View.VISIBLE
            loginRow?.visibility = View.GONE
        }else{
            userDataRow?.visibility = View.GONE
            signOutRow?.visibility = View.GONE
            loginRow?.visibility = View.VISIBLE
        }
    }

    fun getSignOutHandler(): (() -> Unit)? {
        return signOutHandler
    }

    fun setSignOutHandler(signOutHandler: (() -> Unit)?) {
        this.signOutHandler = signOutHandler
    }

    fun getLoginHandler(): (() -> Unit)? {
        return loginHandler
    }

    fun setLoginHandler(loginHandler: (() -> Unit)?) {
        this.loginHandler = loginHandler
    }
}
