/*
 * Start screen that inflates its layout and forwards taps on the register and login buttons to
 * callbacks set from outside through the setters. The callbacks are read when a button is tapped,
 * not when the view is built, so setting them after onCreateView still takes effect. An unset
 * callback makes the tap do nothing. onResult accepts a ControllerResult but ignores it.
 */
package com.obdavik.bonfoto.frontend.start

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.obdavik.bonfoto.R
import com.obdavik.bonfoto.shared.frontend.controller.ControllerResult
import com.obdavik.bonfoto.shared.frontend.controller.ControllerResultHandler
import com.obdavik.bonfoto.shared.frontend.controller.basecontroller.BaseController

import mehdi.sakout.fancybuttons.FancyButton

class StartViewController: BaseController(), ControllerResultHandler {

    private var registerButton: FancyButton? = null
    private var loginButton: FancyButton? = null
    private var registerButtonClickHandler: (() -> Unit)? = null
    private var loginButtonClickHandler: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.start_screen_layout, container, false)

        // If the id is absent from the layout, findViewById gives null, the field stays null and
        // the safe call attaches no listener.
        registerButton = view.findViewById(R.id.start_screen_register_button)
        registerButton?.setOnClickListener {
            this.registerButtonClickHandler?.invoke()
        }

        loginButton = view.findViewById(R.id.start_screen_login_button)
        loginButton?.setOnClickListener {
            this.loginButtonClickHandler?.invoke()
        }

        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Implemented only to satisfy ControllerResultHandler; any result delivered here is dropped.
     */
    override fun onResult(result: ControllerResult?) {
    }

    fun getRegisterButtonClickHandler(): (() -> Unit)? {
        return registerButtonClickHandler
    }

    fun setRegisterButtonClickHandler(registerButtonClickHandler: (() -> Unit)?) {
        this.registerButtonClickHandler = registerButtonClickHandler
    }

    fun getLoginButtonClickHandler(): (() -> Unit)? {
        return loginButtonClickHandler
    }

    fun setLoginButtonClickHandler(loginButtonClickHandler: (() -> Unit)?) {
        this.loginButtonClickHandler = loginButtonClickHandler
    }
}
