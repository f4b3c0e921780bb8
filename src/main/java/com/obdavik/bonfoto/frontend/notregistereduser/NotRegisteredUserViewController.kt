/*
 * Collects contact details from a user without an account and, only after three checks pass in
 * order, gives them to the done handler and closes the screen. onCreateView binds the back button,
 * six text fields, the privacy switch and the submit button. submitButtonPressed then runs
 * validateFields, isValidEmail and termsAndConditionsAccepted, and it stops at the first failure
 * with an alert.
 */
package com.obdavik.bonfoto.frontend.notregistereduser

import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.widget.SwitchCompat

import com.obdavik.bonfoto.R
import com.obdavik.bonfoto.logic.models.NotRegisteredUserData
import com.obdavik.bonfoto.shared.frontend.controller.ControllerResult
import com.obdavik.bonfoto.shared.frontend.controller.ControllerResultHandler
import com.obdavik.bonfoto.shared.frontend.controller.basecontroller.BaseController

import mehdi.sakout.fancybuttons.FancyButton

/**
 * Form for a user without an account. A valid submission builds NotRegisteredUserData with
 * termsCondition 1, passes it to the done handler, then pops this controller.
 */
class NotRegisteredUserViewController : BaseController(), ControllerResultHandler {
    /**
     * Set in onCreateView; the !! uses further down assume that has already run.
     */
    private var backButton: Button? = null
    var nameEditText: EditText? = null
    var lastNameEditText: EditText? = null
    var phoneNumberEditText: EditText? = null
    var addressEditText: EditText? = null
    var cityEditText: EditText? = null
    var emailEditText: EditText? = null
    var submitButton: FancyButton? = null
    var privacyPolicySwitch: SwitchCompat? = null

    /**
     * Invoked with the built data before this controller is popped.
     */
    var notRegisteredUserViewControllerDoneHandler: ((notRegisteredUser: NotRegisteredUserData) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val notRegisteredUserScreenView = inflater.inflate(R.layout.not_registered_user_screen_layout, container, false)

        // These unchecked casts fail at once if an id is missing or the view has another type,
        // instead of leaving a null field.
        backButton = notRegisteredUserScreenView.findViewById<View>(R.id.not_register_screen_back_button) as Button

        backButton!!.setOnClickListener {
            router?.popCurrentController()
        }

        nameEditText = notRegisteredUserScreenView.findViewById<View>(R.id.not_register_screen_name_edit_text) as EditText
        lastNameEditText = notRegisteredUserScreenView.findViewById<View>(R.id.not_register_screen_lastname_edit_text) as EditText
        phoneNumberEditText = notRegisteredUserScreenView.findViewById<View>(R.id.not_register_screen_phone_edit_text) as EditText
        addressEditText = notRegisteredUserScreenView.findViewById<View>(R.id.not_register_screen_address_edit_text) as EditText
        cityEditText = notRegisteredUserScreenView.findViewById<View>(R.id.not_register_screen_city_edit_text) as EditText
        emailEditText = notRegisteredUserScreenView.findViewById<View>(R.id.not_register_screen_email_edit_text) as EditText
        privacyPolicySwitch =
            notRegisteredUserScreenView.findViewById<View>(R.id.not_register_screen_accept_privacy_policy_switch) as SwitchCompat

        // No cast here, so the field's declared type fixes the generic type of findViewById.
        submitButton = notRegisteredUserScreenView.findViewById(R.id.not_register_screen_send_button)

        submitButton?.setOnClickListener {
            submitButtonPressed()
        }

        return notRegisteredUserScreenView
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
    }

    /**
     * Each failed check dismisses the progress HUD, shows an alert and returns, so one tap shows
     * at most one alert. The order decides which alert: empty fields first, then a bad email, then
     * unaccepted terms.
     */
    fun submitButtonPressed() {
        if (!validateFields()) {
            dismissProgressHUD()

            showAlertDialog("BonFoto", "Të gjitha fushat duhet të plotësohen!")

            return
        }

        if (!isValidEmail()) {
            dismissProgressHUD()

            showAlertDialog("BonFoto", "Email-i është gabim!")

            return
        }

        if (!termsAndConditionsAccepted()) {
            dismissProgressHUD()

            showAlertDialog("BonFoto", "Duhet t'i pranoni kushtet dhe përmbajtjen e kontrates përpara se të vazhdoni!")

            return
        }

        // termsCondition is always 1 here because the switch check above has already passed.
        val notRegisteredUser = NotRegisteredUserData(
            name = nameEditText?.text.toString(),
            lastName = lastNameEditText?.text.toString(),
            phone = phoneNumberEditText?.text.toString(),
            address = addressEditText?.text.toString(),
            city = cityEditText?.text.toString(),
            email = emailEditText?.text.toString(),
            termsCondition = 1
        )

        notRegisteredUserViewControllerDoneHandler?.invoke(notRegisteredUser)

        // Runs after the handler returns; a tap that fails any check never gets here.
        router.popCurrentController()
    }

    /**
     * The city field is not among the five checked, so an empty city passes and is sent as an
     * empty string.
     */
    fun validateFields(): Boolean {
        return nameEditText?.text.toString().isNotEmpty() && lastNameEditText?.text.toString().isNotEmpty()
                && phoneNumberEditText?.text.toString().isNotEmpty() && addressEditText?.text.toString().isNotEmpty()
                && emailEditText?.text.toString().isNotEmpty()
    }

    override fun onResult(result: ControllerResult?) {
    }

    /**
     * Reads the switch directly and throws if onCreateView has not bound it.
     */
    fun termsAndConditionsAccepted(): Boolean = privacyPolicySwitch!!.isChecked

    fun isValidEmail(): Boolean {
        val email: CharSequence? = emailEditText!!.text

        if (email!!.isEmpty()) {
            return false
        }

        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
