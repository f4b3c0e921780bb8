/*
 * Keeps the running Application in a static field, set in onCreate, so code that has no Context
 * can still reach it.
 */
package com.obdavik.bonfoto.frontend

import android.app.Application

class BonFotoApp : Application() {

    companion object {
        lateinit var instance: BonFotoApp
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
