/*
 * Collects registration details on a form screen, checks them locally and submits them to
 * UserEngine. onCreateView inflates the layout, wires the dismiss and register buttons and stores
 * each input view in a field. The check methods later read those fields, so they rely on the view
 * having been created first. Pressing register runs the checks in order under a progress HUD and
 * stops at the first failure with an alert; otherwise it builds a RegisterUser and waits for the
 * engine callback. On success the screen pops itself and calls registrationCompletedHandler.
 */
package com.obdavik.bonfoto.frontend.registration

import android.graphics.Typeface
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView

import androidx.appcompat.widget.SwitchCompat

import com.blankj.utilcode.util.KeyboardUtils
import com.obdavik.bonfoto.R
import com.obdavik.bonfoto.logic.engines.UserEngine
import com.obdavik.bonfoto.logic.models.RegisterUser
import com.obdavik.bonfoto.shared.frontend.controller.ControllerResult
import com.obdavik.bonfoto.shared.frontend.controller.ControllerResultHandler
import com.obdavik.bonfoto.shared.frontend.controller.basecontroller.BaseController

import mehdi.sakout.fancybuttons.FancyButton

class RegisterViewController : BaseController(), ControllerResultHandler {

    var nameEditText: EditText? = null

    var lastNameEditText: EditText? = null

    var phoneNumberEditText: EditText? = null

    var addressEditText: EditText? = null

    var cityEditText: EditText? = null

    var emailEditText: EditText? = null

    var passwordEditText: EditText? = null

    var passwordConfirmEditText: EditText? = null

    private var registerButton: FancyButton? = null

    private var dismissButton: FancyButton? = null

    var privacyPolicySwitch: SwitchCompat? = null

    var scrollView: ScrollView? = null

    /**
     * Set by whoever shows this screen; called only after a registration returns user info, once
     * this controller has already been popped.
     */
    var registrationCompletedHandler: (() -> Unit)? = null

    /**
     * The non-null casts below throw if the layout lacks any of these ids, so the layout and the
     * ids must be kept in step.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.register_screen_layout, container, false)

        dismissButton = view.findViewById(R.id.register_screen_dismiss_button)
        dismissButton?.setOnClickListener {
            // The keyboard is hidden only when an activity is present; the pop happens either way.
            activity?.let {
                KeyboardUtils.hideSoftInput(it)
            }

            router.popCurrentController()
        }

        registerButton = view.findViewById(R.id.register_screen_register_button)
        registerButton?.textViewObject?.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        registerButton?.setOnClickListener {
            registerButtonPressed()
        }

        nameEditText = view.findViewById<View>(R.id.register_name_edit_text) as EditText
        lastNameEditText = view.findViewById<View>(R.id.register_lastname_edit_text) as EditText
        phoneNumberEditText = view.findViewById<View>(R.id.register_phone_edit_text) as EditText
        addressEditText = view.findViewById<View>(R.id.register_address_edit_text) as EditText
        cityEditText = view.findViewById<View>(R.id.register_city_edit_text) as EditText
        emailEditText = view.findViewById<View>(R.id.register_email_edit_text) as EditText
        passwordEditText = view.findViewById<View>(R.id.register_password_edit_text) as EditText
        passwordConfirmEditText = view.findViewById<View>(R.id.register_verify_password_edit_text) as EditText
        privacyPolicySwitch = view.findViewById<View>(R.id.accept_privacy_policy_switch) as SwitchCompat

        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
    }

    /**
     * Nothing is done with results handed back to this controller.
     */
    override fun onResult(result: ControllerResult?) {

    }

    /**
     * The checks run in a fixed order and only the first failure is reported. For example, an
     * empty email together with mismatched passwords shows only the empty-fields alert. Each
     * failure path must dismiss the HUD opened at the start before returning.
     */
    fun registerButtonPressed() {
        showProgressHUD()

        if (!this.validateFields()) {
            dismissProgressHUD()
            showAlertDialog("BonFoto", "Të gjitha fushat duhet të plotësohen!")
            return
        }

        if (!this.passwordIsMatching()) {
            dismissProgressHUD()
            showAlertDialog("BonFoto", "Fjalëkalimi nuk përputhet!")
            return
        }

        if (!this.isValidEmail()) {
            dismissProgressHUD()
            showAlertDialog("BonFoto", "Email-i është gabim!")
            return
        }

        if (!this.termsAndConditionsAccepted()) {
            dismissProgressHUD()
            showAlertDialog("BonFoto", "Duhet t'i pranoni kushtet dhe përmbajtjen e kontrates përpara se të vazhdoni!")
            return
        }

        val user = RegisterUser(this.nameEditText?.text.toString(), this.lastNameEditText?.text.toString(), this.phoneNumberEditText?.text.toString(), this.addressEditText?.text.toString(), this.cityEditText?.text.toString(), this.emailEditText?.text.toString(), this.passwordEditText?.text.toString(), 1)
        // Error and userInfo are tested separately, so a callback carrying both shows the error
        // alert, then the success alert, and still pops the screen.
        UserEngine.instance.registerUser(user) { userInfo, error ->
            dismissProgressHUD()

            if (error != null) {
                showAlertDialog(error.title, error.description)
            }

            if (userInfo != null) {
                showAlertDialog("Regjistrimi i suksesshëm", "Regjistrimi përfundoi me sukses! \n\nNga ky moment mund të kyqeni me të dhënat tuaja")
                // Popping happens before the handler runs, so the handler sees this screen already
                // removed.
                router?.popCurrentController()
                this.registrationCompletedHandler?.invoke()
            }
        }
    }

    /**
     * A field counts as filled if its text has any characters at all, so input made only of spaces
     * passes.
     */
    fun validateFields(): Boolean {
        // With a null field the safe call yields null, whose toString() is the four-character
        // "null", so the check passes rather than failing.
        if (this.nameEditText?.text.toString().count() == 0) {
            return false
        }

        if (this.lastNameEditText?.text.toString().count() == 0) {
            return false
        }

        if (this.phoneNumberEditText?.text.toString().count() == 0) {
            return false
        }

        if (this.addressEditText?.text.toString().count() == 0) {
            return false
        }

        if (this.emailEditText?.text.toString().count() == 0) {
            return false
        }

        if (this.passwordEditText?.text.toString().count() == 0) {
            return false
        }

        if (this.passwordConfirmEditText?.text.toString().count() == 0) {
            return false
        }

        return true
    }

    /**
     * Plain string equality, sensitive to case and spaces; it runs after validateFields, so
     * neither side is empty when called from registerButtonPressed.
     */
    fun passwordIsMatching(): Boolean {
        return this.passwordEditText?.text.toString() == this.passwordConfirmEditText?.text.toString()
    }

    fun termsAndConditionsAccepted(): Boolean {
        // Throws rather than returning false when the switch was never found.
        return this.privacyPolicySwitch?.isChecked ?: throw NullPointerException()
    }

    fun isValidEmail(): Boolean {
        // A missing field or null text throws instead of returning false.
        if ((this.emailEditText?.text?.count() ?: throw NullPointerException()) == 0) {
            return false
        }

        // matches() requires the whole text to fit the platform email pattern, not just a part of
        // it.
        return Patterns.EMAIL_ADDRESS.matcher(this.emailEditText?.text).matches()
    }
}
