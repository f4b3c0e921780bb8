/*
 * Shows a first-time screen built from a layout and closes it when its dismiss button is tapped:
 * it hides the soft keyboard, runs an optional callback, then pops itself from the router.
 */
package com.obdavik.bonfoto.frontend.firsttime

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.blankj.utilcode.util.KeyboardUtils
import com.obdavik.bonfoto.R
import com.obdavik.bonfoto.shared.frontend.controller.ControllerResult
import com.obdavik.bonfoto.shared.frontend.controller.ControllerResultHandler
import com.obdavik.bonfoto.shared.frontend.controller.basecontroller.BaseController
import mehdi.sakout.fancybuttons.FancyButton

class FirstTimeViewController : BaseController(), ControllerResultHandler {
    /**
     * Assigned in onCreateView and null until the view has been created.
     */
    private var dismissButton: FancyButton? = null
    /**
     * Set this before the user taps dismiss, or nothing is notified.
     */
    var dismissButtonClickHandler: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view: View = inflater.inflate(R.layout.first_time_screen_layout, container, false)
        dismissButton = view.findViewById(R.id.first_time_screen_dismiss_button)
        this.dismissButton?.setOnClickListener {
            activity?.let { KeyboardUtils.hideSoftInput(it) }
            // The callback runs before the pop, while this controller is still the router's
            // current one.
            dismissButtonClickHandler?.invoke()

            this.router.popCurrentController()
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
     * Results from other controllers are ignored.
     */
    override fun onResult(result: ControllerResult) {
    }


}
