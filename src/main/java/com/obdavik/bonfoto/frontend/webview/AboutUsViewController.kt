/*
 * Shows a fixed remote page in a WebView, with a menu button that opens the navigation drawer.
 * Conductor calls onCreateView to inflate the layout, wire the button and start loading; a back
 * press notifies an optional callback before default handling.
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

class AboutUsViewController : Controller() {

    private var mMenuButton: Button? = null
    private var webView: WebView? = null
    var menuButtonPressedHandler: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {

        val aboutUsScreenView: View = inflater.inflate(R.layout.about_us_screen_layout, container, false)

        // The layout must hold a Button with this id; a missing or different view makes the cast
        // throw.
        mMenuButton = aboutUsScreenView.findViewById<View>(R.id.about_us_menu_button) as Button
        mMenuButton!!.setOnClickListener {
            DrawerLayoutProvider.openDrawer()
        }

        webView = aboutUsScreenView.findViewById<View>(R.id.about_us_web_view_webview) as WebView

        val url = "http://admin.photostudio.example/public/about/about.html"
        // The page loads again each time the view is created.
        webView!!.loadUrl(url)

        return aboutUsScreenView
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
    }

    override fun handleBack(): Boolean {
        menuButtonPressedHandler?.invoke()
        return super.handleBack()
    }

}
