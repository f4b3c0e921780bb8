/*
 * Hosts the app's screens as Conductor controllers inside the activity's content view. Before the
 * router is built, it applies the backend environment saved in SecureStorage to
 * BonFotoApiEnvironment.
 */
package com.obdavik.bonfoto.frontend

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.obdavik.bonfoto.frontend.application.AppViewController
import com.obdavik.bonfoto.logic.API.environments.BonFotoApiEnvironment
import com.obdavik.bonfoto.logic.storage.SecureStorage

class MainActivity : Activity() {

    private lateinit var router: Router

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The stored environment setting decides which backend the app talks to.
        SecureStorage.instance.getCurrentEnvironment()?.let {
            BonFotoApiEnvironment.current = BonFotoApiEnvironment.valueOf(it)
        }

        router = Conductor.attachRouter(this, findViewById(android.R.id.content) as ViewGroup, savedInstanceState)
        // Starts a new root only when none exists, so a router restored from savedInstanceState
        // keeps its stack.
        if (!router.hasRootController()) {
            router.setRoot(RouterTransaction.with(AppViewController()))
        }
    }

    override fun onBackPressed() {
        // The router pops its top controller first; only when nothing is left to pop does the
        // activity's own Back run.
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }
}
