package com.obdavik.bonfoto.utilities

import androidx.drawerlayout.widget.DrawerLayout

/**
 * Drawer listener of the app's drawer; it takes no action of its own.
 */
class EspressoDrawerListener : DrawerLayout.SimpleDrawerListener()
