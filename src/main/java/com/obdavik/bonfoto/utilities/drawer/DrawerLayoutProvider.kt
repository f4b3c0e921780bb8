/*
 * Lets an implementing component expose a DrawerLayout that other code can read or replace.
 */
package com.obdavik.bonfoto.utilities.drawer

import androidx.drawerlayout.widget.DrawerLayout

interface DrawerLayoutProvider {

    var drawerLayout: DrawerLayout
}
