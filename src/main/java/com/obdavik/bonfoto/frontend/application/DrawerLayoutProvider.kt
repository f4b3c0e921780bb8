/*
 * Keeps a provider function for the app's DrawerLayout in a companion object, so any caller can
 * open, close, lock or query the start-edge drawer. Every call does nothing, or reports closed,
 * while the provider is unset or returns null.
 */
package com.obdavik.bonfoto.frontend.application

import android.view.Gravity
import androidx.drawerlayout.widget.DrawerLayout

class DrawerLayoutProvider {

    companion object {

        internal var drawerLayout: (() -> DrawerLayout?)? = null

        fun openDrawer() {
            drawerLayout?.let { it()?.openDrawer(Gravity.START) }
        }

        fun closeDrawer() {
            drawerLayout?.let { it()?.closeDrawers() }
        }

        fun unlockDrawer() {
            drawerLayout?.let { it()?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED) }
        }

        fun lockDrawer() {
            drawerLayout?.let { it()?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED) }
        }

        fun isDrawerOpen(): Boolean {
            return drawerLayout?.let { it()?.isDrawerOpen(Gravity.START) } ?: false
        }
    }
}
