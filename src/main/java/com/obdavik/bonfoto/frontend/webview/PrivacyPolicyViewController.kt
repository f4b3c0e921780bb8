/*
 * Presents a fixed remote privacy policy page in a WebView plus a menu button that opens the
 * navigation drawer. Each onCreateView inflates a fresh layout, wires the button and begins
 * loading the page; a back press runs the optional callback before Conductor's default handling.
 */
package com.obdavik.bonfoto.frontend.webview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button

import com.bluelinelabs.conductor.Controller
import com.obdavik.bonfoto.R
import com.obdavik.bonfoto.frontend.application.DrawerLayoutProvider

class PrivacyPolicyViewController : Controller() {

    private var mMenuButton: Button? = null
    private var webView: WebView? = null
    var menuButtonPressedHandler: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {

        val privacyPolicyScreenView: View = inflater.inflate(R.layout.privacy_policy_screen_layout, container, false)

        mMenuButton = privacyPolicyScreenView.findViewById<View>(R.id.privacy_policy_menu_button) as Button
        mMenuButton!!.setOnClickListener {
            DrawerLayoutProvider.openDrawer()
        }

        // The view under this id must be a WebView, otherwise the cast throws while the view is
        // created.
        webView = privacyPolicyScreenView.findViewById<View>(R.id.privacy_policy_web_view_webview) as WebView

        val url = "http://admin.photostudio.example/public/about/privacy.html"
        webView!!.loadUrl(url)

        return privacyPolicyScreenView
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
    }

    override fun handleBack(): Boolean {
        menuButtonPressedHandler?.invoke()
        return super.handleBack()
    }

}
