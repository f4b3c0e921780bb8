/*
 * Shows a screen for editing the signed-in user's profile. onCreateView reads a snapshot of
 * UserEngine's user data, binds the text fields and buttons, and fills the fields from that
 * snapshot. On submit, the fields are checked, the edited values are sent to UserEngine, and the
 * user data is reloaded. After a successful reload, a success alert is shown and the screen
 * closes. Both server calls use the snapshot's id.
 */
package com.obdavik.bonfoto.frontend.edituserdata

import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.obdavik.bonfoto.R
import com.obdavik.bonfoto.logic.engines.UserEngine
import com.obdavik.bonfoto.logic.models.EditUserData
import com.obdavik.bonfoto.logic.models.UserData
import com.obdavik.bonfoto.shared.frontend.controller.ControllerResult
import com.obdavik.bonfoto.shared.frontend.controller.ControllerResultHandler
import com.obdavik.bonfoto.shared.frontend.controller.basecontroller.BaseController
import mehdi.sakout.fancybuttons.FancyButton

class EditUserDataViewController : BaseController(), ControllerResultHandler {

    var nameEditText: EditText? = null
    var lastNameEditText: EditText? = null
    var phoneNumberEditText: EditText? = null
    var addressEditText: EditText? = null
    var cityEditText: EditText? = null
    var emailEditText: EditText? = null
    var submitButton: FancyButton? = null
    /**
     * Set only in onCreateView and not reassigned after an update. Only its id is used afterwards.
     */
    var userData: UserData? = null
    private var backButton: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.edit_user_data_layout, container,  false)

        // Read on each view creation. If it is null, fillUserData leaves the fields untouched.
        this.userData = UserEngine.instance.userData

        this.backButton = view.findViewById(R.id.edit_user_data_screen_back_button)
        this.backButton?.setOnClickListener {
            this.router?.popCurrentController()
        }

        this.nameEditText = view.findViewById(R.id.edit_user_screen_name_edit_text)
        this.lastNameEditText = view.findViewById(R.id.edit_user_screen_lastname_edit_text)
        this.phoneNumberEditText = view.findViewById(R.id.edit_user_screen_phone_edit_text)
        this.addressEditText = view.findViewById(R.id.edit_user_screen_address_edit_text)
        this.cityEditText = view.findViewById(R.id.edit_user_screen_city_edit_text)
        this.emailEditText = view.findViewById(R.id.edit_user_screen_email_edit_text)
        this.submitButton = view.findViewById(R.id.edit_user_screen_send_button)
        this.submitButton?.setOnClickListener {
            this.submitButtonPressed()
        }

        this.fillUserData()

        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
    }

    override fun onResult(result: ControllerResult) {

    }

    fun submitButtonPressed() {

        // Emptiness is checked before format. An empty email therefore gets the missing-field
        // alert, not the invalid-email alert.
        if (!this.validateFields()) {
            this.dismissProgressHUD()
            this.showAlertDialog("BonFoto", "Të gjitha fushat duhet të plotësohen!")
            return
        }
        else if (!this.isValidEmail()) {
            this.dismissProgressHUD()
            this.showAlertDialog("BonFoto", "Email-i është gabim!")
            return
        }

        this.showProgressHUD()

        // The arguments are positional, so this order decides which field's text goes into each
        // EditUserData parameter.
        val editData = EditUserData(
            this.nameEditText?.text.toString(),
            this.lastNameEditText?.text.toString(),
            this.phoneNumberEditText?.text.toString(),
            this.addressEditText?.text.toString(),
            this.cityEditText?.text.toString(),
            this.emailEditText?.text.toString()
        )

        // Requires loaded user data. A null userData throws here.
        UserEngine.instance.updateUserData(this.userData?.id!!, editData) {
            // Dismissed before the branch, so the progress HUD closes after both success and
            // failure.
            this.dismissProgressHUD()
            if (it) {
                // On success, the user data is reloaded before confirming. If the reload reports
                // an error, the callback returns without an alert and the screen stays open.
                UserEngine.instance.getUserData(this.userData?.id!!) { _, error ->
                    if (error != null) return@getUserData
                    this.showAlertDialog("BonFoto", "Të dhënat u ndryshuan me sukses!") {
                        this.router.popCurrentController()
                    }
                }
            }
            else {
                this.showAlertDialog("BonFoto", "Ndodhi një gabim! Provo përsëri më vonë!")
            }
        }
    }

    fun validateFields(): Boolean {

        // A null EditText gives text null, and null.toString() is the string "null". That string
        // is non-empty, so the field passes this check.
        if (this.nameEditText?.text.toString().isEmpty()) return false
        else if (this.lastNameEditText?.text.toString().isEmpty()) return false
        else if (this.phoneNumberEditText?.text.toString().isEmpty()) return false
        else if (this.addressEditText?.text.toString().isEmpty()) return false
        else if (this.emailEditText?.text.toString().isEmpty()) return false
        return true
    }

    fun isValidEmail(): Boolean {
        return when {
            // The !! throws if the email field was never bound. When called from
            // submitButtonPressed, validateFields has already rejected an empty email, so this
            // branch only matters for other callers.
            this.emailEditText?.text!!.isEmpty() -> false
            else -> Patterns.EMAIL_ADDRESS.matcher(this.emailEditText?.text).matches()
        }
    }

    fun fillUserData() {
        // With no snapshot, the fields keep whatever the layout gives them.
        if (this.userData == null) return;

        this.nameEditText?.setText(this.userData?.name)
        this.lastNameEditText?.setText(this.userData?.lastName)
        this.addressEditText?.setText(this.userData?.address)
        this.cityEditText?.setText(this.userData?.city)
        this.phoneNumberEditText?.setText(this.userData?.phone)
        this.emailEditText?.setText(this.userData?.email)
    }
}
