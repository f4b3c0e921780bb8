/*
 * Gives Conductor controllers a shared base that mirrors their view lifecycle into an AndroidX
 * Lifecycle and adds common UI helpers. A LifecycleRegistry is put in CREATED at construction. A
 * listener registered in init then advances or rewinds it as Conductor creates, attaches, detaches
 * and destroys the view and the controller. One progress HUD is stored per controller: the show
 * methods create or replace it, and onDestroyView dismisses and clears it. Dialogs, the CALL_PHONE
 * request and the contact actions are built from the hosting activity, so they need the controller
 * to be attached to one.
 */
package com.obdavik.bonfoto.shared.frontend.controller.basecontroller

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.bluelinelabs.conductor.Controller
import com.obdavik.bonfoto.R
import com.kaopiz.kprogresshud.KProgressHUD
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

abstract class BaseController : Controller(), LifecycleOwner{

    /**
     * Only subclasses can set this to true, and onDestroyView always resets it to false.
     */
    var isActive = false
        protected set

    private var progressHUD: KProgressHUD? = null

    /**
     * Lazy so the registry is built on first use inside init, with this controller as its owner.
     */
    private val lifecycleRegistry: LifecycleRegistry by lazy {
        return@lazy LifecycleRegistry(this)
    }

    init {
        // ON_CREATE moves the registry out of INITIALIZED, and markState records CREATED. Each
        // callback pair below follows the same pattern: the pre callback dispatches the event and
        // the post callback sets the resulting state.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        lifecycleRegistry.markState(Lifecycle.State.CREATED)

        addLifecycleListener(object : LifecycleListener(){

            override fun preCreateView(controller: Controller) {
                // Creating the view counts as ON_START, so observers reach STARTED only once a
                // view is being built.
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
            }

            override fun postCreateView(controller: Controller, view: View) {
                lifecycleRegistry.markState(Lifecycle.State.STARTED)
            }

            // Attaching maps to resume, so observers are RESUMED only while the view is attached.
            override fun preAttach(controller: Controller, view: View) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
            }

            override fun postAttach(controller: Controller, view: View) {
                lifecycleRegistry.markState(Lifecycle.State.RESUMED)
            }

            // Detaching pauses the registry and drops it back to STARTED, so a later preAttach can
            // resume it again.
            override fun preDetach(controller: Controller, view: View) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            }

            override fun postDetach(controller: Controller, view: View) {
                lifecycleRegistry.markState(Lifecycle.State.STARTED)
            }

            // Destroying the view stops the registry and returns it to CREATED, so a recreated
            // view passes through ON_START again.
            override fun preDestroyView(controller: Controller, view: View) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            }

            override fun postDestroyView(controller: Controller) {
                lifecycleRegistry.markState(Lifecycle.State.CREATED)
            }

            // Destroying the controller ends the lifecycle with ON_DESTROY and then the DESTROYED
            // state.
            override fun preDestroy(controller: Controller) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            }

            override fun postDestroy(controller: Controller) {
                lifecycleRegistry.markState(Lifecycle.State.DESTROYED)
            }
        })
    }

    /**
     * Only the home (up) item is handled, by asking the router to go back as if back were pressed.
     * Any other item returns false so other handlers can process it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                router.handleBack()
                return true
            }
        }
        return false
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        // The controller stops counting as active and the HUD is dismissed and dropped so it does
        // not outlive the view or its activity; the next one is built for the current activity.
        isActive = false

        dismissProgressHUD()
        progressHUD = null
    }

    // implementation of lifecycle owner
    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    // progress
    fun showProgressHUD(){
        // The HUD is built once per view and reused on later calls. It keeps the size and settings
        // from its first creation.
        if (progressHUD == null){

            // activity!! throws if the controller has no activity, so this must be called only
            // while attached.
            val layoutInflater = activity!!.layoutInflater
            val view = layoutInflater.inflate(R.layout.circular_progress_layout, null)
            progressHUD = KProgressHUD.create(activity)
                    .setCustomView(view)
                    .setSize(100, 100)
                    .setCancellable(false)
                    .setDimAmount(0.2f)
        }

        // The non-null assertion relies on the block above having created the HUD.
        if (!progressHUD?.isShowing!!){
            progressHUD?.show()
        }
    }

    fun showProgressHUDWithTitle(title : String){
        val layoutInflater = activity!!.layoutInflater
        val view = layoutInflater.inflate(R.layout.circular_progress_layout, null)

        // This always builds a new, larger HUD with a label and replaces the stored one, which is
        // dismissed first. dismissProgressHUD acts only on this latest instance.
        progressHUD?.dismiss()
        progressHUD = KProgressHUD.create(activity)
                .setCustomView(view)
                .setSize(250, 150)
                .setCancellable(false)
                .setLabel(title)
                .setDimAmount(0.2f)

        // The HUD was just created, so it is not yet showing and show runs on every call.
        if (!progressHUD?.isShowing!!){
            progressHUD?.show()
        }
    }

    /**
     * Does nothing if no HUD exists. The instance is kept, so showProgressHUD can show it again
     * until onDestroyView clears it.
     */
    fun dismissProgressHUD(){

        progressHUD?.dismiss()

    }

    /**
     * A one-button informational dialog whose button only cancels it; no callback is offered.
     */
    fun showAlertDialog(title: String, description: String){

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        builder.setMessage(description)

        builder.setPositiveButton("Ok") { dialogInterface: DialogInterface?, i: Int ->
            dialogInterface?.cancel() }

        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }


    /**
     * The positive button runs positiveHandler, the negative one only cancels, and either button
     * closes the dialog.
     */
    fun showAlertDialog(title: String, description: String, positiveHandler: () -> Unit){

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        builder.setMessage(description)

        builder.setPositiveButton("OK") { dialogInterface: DialogInterface?, i: Int ->
            positiveHandler()
        }

        builder.setNegativeButton("Anulo") { dialogInterface, i ->
            dialogInterface.cancel() }

        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }


    // MARK: - Permissions

    fun askForPhoneCallPermissions(){

        // Requests CALL_PHONE through Dexter; both listener callbacks are empty, so the result is
        // not acted on here.
        Dexter.withActivity(activity!!)
                .withPermissions(
                        Manifest.permission.CALL_PHONE
                ).withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {}

                    override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {}
                }).check()
    }

    // MARK: = Contact

    fun showContactDialog(){
        // The permission request is started without waiting for its result before the dialog is
        // built.
        askForPhoneCallPermissions()
        // resources is read through safe calls, so these titles are null when the controller has
        // no activity.
        val phoneTitle: String? = resources?.getString(R.string.phone_call)
        val messengerTitle: String? = resources?.getString(R.string.facebook_messenger)
        val alertDialog = AlertDialog.Builder(activity)
        alertDialog.setTitle(activity?.resources?.getString(R.string.contact))
        alertDialog.setMessage("Mund të na kontaktoni në këtë numër +38340000000 në Viber, Whatsapp ose në mundësitë e mëposhtme")
        alertDialog.setPositiveButton(phoneTitle){ dialogInterface, i ->
            phoneCall()
        }
        alertDialog.setNegativeButton(messengerTitle){ dialogInterface, i ->
            contactOnMessenger()
        }

        val dialog: AlertDialog = alertDialog.create()
        dialog.show()
    }

    fun phoneCall(){
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call, so
        // it does not depend on the CALL_PHONE grant.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:+38340000000")
        startActivity(intent)
    }

    fun contactOnMessenger() {

        // This scheme resolves only if an app handles it; otherwise startActivity throws
        // ActivityNotFoundException, which is caught below and reported with a long toast.
        val uri = Uri.parse("fb-messenger://user/000000000000000")
        val intent = Intent(Intent.ACTION_VIEW, uri)

        try {
            startActivity(intent)

        } catch(e: android.content.ActivityNotFoundException){
            Toast.makeText(activity, "Ju nuk keni Facebook Messenger të instaluar në telefon!", Toast.LENGTH_LONG).show()
        }
    }

}
