/*
 * Acts as the app's root Conductor controller: it inflates a drawer layout, then uses a child
 * router inside the content container to switch between first-time, start, login, register, home
 * and web-page screens. onCreateView wires everything in a fixed order. It stores the container
 * and menu header, hands the drawer to DrawerLayoutProvider, starts a configuration fetch and the
 * permission request, and prepares ImagesEngine. It then picks the first screen, subscribes to
 * user-data changes and registers itself as UserEngine's sign-out delegate. onDestroyView undoes
 * the subscription, the delegate and the drawer hookup, and the drawer-menu and login extension
 * functions call back into the show methods here.
 */
package com.obdavik.bonfoto.frontend.application

import android.Manifest
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.drawerlayout.widget.DrawerLayout

import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.obdavik.bonfoto.R
import com.obdavik.bonfoto.frontend.firsttime.FirstTimeViewController
import com.obdavik.bonfoto.frontend.home.HomeViewController
import com.obdavik.bonfoto.frontend.registration.RegisterViewController
import com.obdavik.bonfoto.frontend.start.StartViewController
import com.obdavik.bonfoto.frontend.webview.AboutUsViewController
import com.obdavik.bonfoto.frontend.webview.HelpViewController
import com.obdavik.bonfoto.frontend.webview.PrivacyPolicyViewController
import com.obdavik.bonfoto.logic.engines.ConfigEngine
import com.obdavik.bonfoto.logic.engines.ImagesEngine
import com.obdavik.bonfoto.logic.engines.UserEngine
import com.obdavik.bonfoto.logic.engines.UserEngineUserSignedOutDelegate
import com.obdavik.bonfoto.logic.engines.UserSignOutReason
import com.obdavik.bonfoto.logic.models.UserData
import com.obdavik.bonfoto.logic.storage.SecureStorage
import com.obdavik.bonfoto.shared.frontend.controller.basecontroller.BaseController
import com.obdavik.bonfoto.utilities.EspressoDrawerListener
import com.google.android.material.navigation.NavigationView
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import io.reactivex.disposables.CompositeDisposable

class AppViewController : BaseController(), UserEngineUserSignedOutDelegate {

    // ViewController's UI
    var navigationView: NavigationView? = null
    /**
     * Every show method reaches the child router through this container and leaves the screen
     * stack untouched while it is null.
     */
    var contentContainer: ViewGroup? = null
    /**
     * Set only when the layout holds a NavigationView; updateUserDataInMenuHeader reads its text
     * views and does nothing while it is null.
     */
    var navigationHeader: View? = null

    // Private variables are instances needed for RxJava
    private val compositeDisposable = CompositeDisposable()

    /**
     * Inflates with attachToRoot false because Conductor attaches the returned view itself.
     * contentContainer is assigned before showAppropriateScreenAfterLaunch runs, since every
     * routing method depends on it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.app_view_controller_layout, container, false)

        // Reference UI elements from XML to variables
        this.contentContainer = view.findViewById<View>(R.id.content_container) as ViewGroup

        // In onCreateView, initialize the views
        // Set up navigator
        var drawerLayout = view.findViewById<View>(R.id.new_drawer_layout) as DrawerLayout
        drawerLayout.setStatusBarBackground(R.color.colorPrimaryDark)
        drawerLayout.addDrawerListener(EspressoDrawerListener())

        // Hook up the drawer layout to DrawerLayoutProvider singleton
        DrawerLayoutProvider.drawerLayout = {
            view.findViewById<DrawerLayout>(R.id.new_drawer_layout)
        }

        // Set up interactive elements in the menu
        var navigationView = view.findViewById<View>(R.id.navigation_view) as? NavigationView
        this.navigationView = navigationView
        // Header inflation and the menu listener happen only when a NavigationView is found;
        // otherwise navigationHeader stays null and header updates become no-ops.
        if (navigationView != null) {
            // Inflate a header view
            this.navigationHeader = navigationView.inflateHeaderView(R.layout.nav_header)
            // Setup the content of nav bar
            this.setupDrawerContent(navigationView)
        }

        // The outcome of the configuration fetch is only reported with print; the configurations
        // themselves are not used in this callback.
        ConfigEngine.instance.getConfiguration { configurations, error ->
            if (error != null) {
                print("Error fetching configs")
            } else {
                print("Configurations are fetched!")
            }
        }

        // Ask for permission to access file system
        askForPermissions()

        // Reset image engine to prepare for new picture taking
        ImagesEngine.instance.reset()

        ImagesEngine.instance.createDocumentsDirectory()

        // Show correct screen to the corresponding user
        showAppropriateScreenAfterLaunch()

        // Listen for any changes to user data
        var disposable = UserEngine.instance.listenUserDataChanged(UserData::class.java).subscribe {
            // Reflect changes to user data in the navigation UI
            this@AppViewController.updateUserDataInMenuHeader()
        }
        // Added to compositeDisposable so onDestroyView can stop header updates once the view is
        // gone.
        compositeDisposable.add(disposable)

        // Set delegate for the user engine
        UserEngine.instance.userSignedOutDelegate = this

        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Refreshes the header on every attach, whether or not a user-data change event has
        // arrived.
        updateUserDataInMenuHeader()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // clear disposes the subscription but keeps the container usable, so the next onCreateView
        // can add a new one.
        compositeDisposable.clear()
        // Dropping the delegate and the drawer lambda keeps sign-out events and drawer calls from
        // reaching a destroyed view.
        UserEngine.instance.userSignedOutDelegate = null
        DrawerLayoutProvider.drawerLayout = null
    }

    // region Conductor: child routers management

    fun showAppropriateScreenAfterLaunch() {
        // Check if the app was launched for the first time
        val isLaunched: Boolean? = SecureStorage.instance.getFirstTimeLaunch()
        // A missing first-launch flag throws NullPointerException instead of picking a screen.
        if (isLaunched == null) {
            throw NullPointerException()
        }

        // A false flag means first launch. The flag is stored as true before the first-time screen
        // is shown, so when that screen's dismiss handler calls this method again, the else branch
        // chooses home or start.
        if (!isLaunched) {
            // Mark the app as launched
            SecureStorage.instance.putFirstTimeLaunch(true)

            // Show first time view controller
            showFirstTimeViewController()
        } else {
            // Logged-in users land on home with the drawer unlocked; all others get the start
            // screen with the drawer locked.
            if (UserEngine.instance.isUserLoggedIn()) {
                showHomeController()
            } else {
                showStartViewController()
            }
        }
    }

    /**
     * setRoot replaces the whole child back stack, so back cannot return to start or login
     * afterwards. The drawer is unlocked even when contentContainer is null and no screen changed.
     */
    fun showHomeController() {

        this.contentContainer?.let {
            val childRouter = this@AppViewController.getChildRouter(it)
            val homeViewController = HomeViewController()
            val transaction = RouterTransaction.with(homeViewController)

            childRouter.setRoot(transaction)
        }

        DrawerLayoutProvider.unlockDrawer()
    }

    fun showStartViewController() {
        this.contentContainer?.let {
            val childRouter = this@AppViewController.getChildRouter(it)

            val startViewController = StartViewController()
            // Login and register are pushed on top of start, so back returns to this screen.
            startViewController.setLoginButtonClickHandler {
                this@AppViewController.showLoginViewController()
            }

            startViewController.setRegisterButtonClickHandler {
                this@AppViewController.showRegisterViewController()
            }

            childRouter.setRoot(RouterTransaction.with(startViewController))
        }

        // Locks the drawer so menu navigation is unavailable while the start screen is the root.
        DrawerLayoutProvider.lockDrawer()
    }

    /**
     * Returns null while contentContainer is null; otherwise it returns Conductor's router for
     * that container, so all show methods share one back stack.
     */
    fun getChildRouter(): Router? {
        var childRouter: Router? = null
        this.contentContainer?.let {
            childRouter = this@AppViewController.getChildRouter(it)
        }
        return childRouter
    }

    // endregion

    // region Conductor: show login, register & onboarding

    fun showRegisterViewController() {
        val registerViewController = RegisterViewController()
        // After registration completes, the login screen is pushed on top of the register screen.
        registerViewController.registrationCompletedHandler = {
            this@AppViewController.showLoginViewController()
        }

        this.getChildRouter()?.let {
            val transaction = RouterTransaction.with(registerViewController)
                    .pushChangeHandler(VerticalChangeHandler())
                    .popChangeHandler(VerticalChangeHandler())
            it.pushController(transaction)
        }
    }

    fun showFirstTimeViewController() {
        val firstTimeViewController = FirstTimeViewController()

        // The flag is already stored as true by now, so re-running the launch decision sets home
        // or start as the new root.
        firstTimeViewController.dismissButtonClickHandler = {
            this.showAppropriateScreenAfterLaunch()
        }

        this.getChildRouter()?.let {
            val transaction = RouterTransaction.with(firstTimeViewController)
                    .pushChangeHandler(VerticalChangeHandler())
                    .popChangeHandler(VerticalChangeHandler())
            it.pushController(transaction)
        }
    }

    // endregion

    // region Conductor: show Privacy Policy, Help, About Us

    fun showPrivacyPolicyViewController() {
        this.getChildRouter()?.let {
            val privacyPolicyViewController = PrivacyPolicyViewController()
            val transaction = RouterTransaction.with(privacyPolicyViewController)
                    .pushChangeHandler(FadeChangeHandler())
                    .popChangeHandler(FadeChangeHandler())
            // Pushed with a fade, so back returns to the screen it covered; help below works the
            // same way.
            it.pushController(transaction)
        }
    }

    fun showHelpViewController() {
        this.getChildRouter()?.let {
            val helpViewController = HelpViewController()
            val transaction = RouterTransaction.with(helpViewController)
                    .pushChangeHandler(FadeChangeHandler())
                    .popChangeHandler(FadeChangeHandler())
            it.pushController(transaction)
        }
    }

    fun showAboutUsViewController() {
        this.getChildRouter()?.let {
            val aboutUsViewController = AboutUsViewController()
            val transaction = RouterTransaction.with(aboutUsViewController)
                    .pushChangeHandler(FadeChangeHandler())
                    .popChangeHandler(FadeChangeHandler())
            // Unlike privacy policy and help, About Us replaces the back stack as root, so back
            // does not return to the previous screen.
            it.setRoot(transaction)
        }
    }

    /**
     * The reason is not consulted; every sign-out resets the child router to the start screen and
     * locks the drawer.
     */
    override fun userSignedOut(reason: UserSignOutReason) {
        // Show `StartViewController` as root
        this.showStartViewController()
    }
    // endregion

    // region Permissions

    fun askForPermissions() {
        // Requests external storage read/write and camera permissions through Dexter using the
        // controller's activity.
        this.activity?.let {
            Dexter.withActivity(it)
                    .withPermissions(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    ).withListener(object : MultiplePermissionsListener {
                        override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {
                        }

                        override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        }
                    }).check()
        } ?: kotlin.run {
            // Without an activity no request can be made and NullPointerException is thrown, so
            // onCreateView needs the controller to have an activity.
            throw NullPointerException()
        }
    }

    // endregion

}
