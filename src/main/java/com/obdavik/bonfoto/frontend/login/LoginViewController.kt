/*
 * Builds the login screen and passes the entered username and password to whoever set
 * loginButtonClickHandler; the controller does no sign-in itself. onCreateView inflates the
 * layout, keeps the views in fields and attaches one shared text watcher to both inputs. Every
 * edit reruns checkForEmptyValues, which enables the login button only while both fields hold
 * text, and a last call in onCreateView sets the starting state.
 */
package com.obdavik.bonfoto.frontend.login

import android.graphics.Typeface
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.blankj.utilcode.util.KeyboardUtils
import com.obdavik.bonfoto.R
import com.obdavik.bonfoto.shared.frontend.controller.ControllerResult
import com.obdavik.bonfoto.shared.frontend.controller.ControllerResultHandler
import com.obdavik.bonfoto.shared.frontend.controller.basecontroller.BaseController

import mehdi.sakout.fancybuttons.FancyButton

class LoginViewController : BaseController(), ControllerResultHandler {
    private var dismissButton: FancyButton? = null
    private var loginButton: FancyButton? = null
    private var usernameEditText: EditText? = null
    private var passwordEditText: EditText? = null

    /**
     * Receives the username first and the password second when the login button is tapped; if it
     * is unset, a tap only hides the keyboard.
     */
    var loginButtonClickHandler: ((String, String) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val loginScreenView = inflater.inflate(R.layout.login_screen_layout, container, false)

        dismissButton = loginScreenView.findViewById(R.id.login_screen_dismiss_button)

        dismissButton?.setOnClickListener {
            // The keyboard is hidden only while an activity is attached, but the pop runs either
            // way.
            activity?.let { KeyboardUtils.hideSoftInput(it) }

            router.popCurrentController()
        }

        usernameEditText = loginScreenView.findViewById(R.id.login_username_edit_text)

        passwordEditText = loginScreenView.findViewById(R.id.login_password_edit_text)

        // Both fields share mTextWatcher, so a change in either one re-evaluates the button.
        usernameEditText?.addTextChangedListener(mTextWatcher)
        passwordEditText?.addTextChangedListener(mTextWatcher)

        loginButton = loginScreenView.findViewById(R.id.login_screen_login_button)

        loginButton?.textViewObject?.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)

        val passwordResetTextView: TextView = loginScreenView.findViewById(R.id.password_reset_button)

        passwordResetTextView.isClickable = true
        // LinkMovementMethod is what makes the anchor in this TextView react to taps; without it
        // the text would show but do nothing.
        passwordResetTextView.movementMethod = LinkMovementMethod.getInstance()

        // Turns off the underline the paint would otherwise draw under the anchor text.
        passwordResetTextView.paint.isUnderlineText = false

        val passwordResetText =
            "<a href='http://google.com'>" + resources?.getString(R.string.forgot_password) + "</a>"

        passwordResetTextView.text = Html.fromHtml(passwordResetText)

        // Does not pop this controller; leaving the screen after a login attempt is up to the
        // handler.
        loginButton?.setOnClickListener {
            KeyboardUtils.hideSoftInput(activity)

            val username = usernameEditText?.text.toString()
            val password = passwordEditText?.text.toString()

            loginButtonClickHandler?.invoke(username, password)
        }

        // Sets the button's first state before any text change has fired the watcher.
        checkForEmptyValues()

        return loginScreenView
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
    }

    private val mTextWatcher = object : TextWatcher {
        // Only afterTextChanged does work; the other two callbacks are required by TextWatcher and
        // stay empty.
        override fun afterTextChanged(s: Editable) {
            checkForEmptyValues()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    override fun onResult(result: ControllerResult?) {
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Example: username "ana" with an empty password gives false, so the button stays disabled;
     * input of only spaces counts as filled, because the test compares against the empty string
     * alone.
     */
    fun checkForEmptyValues() {
        val username = usernameEditText?.text.toString()
        val password = passwordEditText?.text.toString()

        loginButton?.isEnabled = username != "" && password != ""
    }
}
