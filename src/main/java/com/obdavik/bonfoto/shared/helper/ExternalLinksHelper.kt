/*
 * Opens a web address in whichever app handles ACTION_VIEW, launched through ActivityUtils; the
 * terms and privacy methods both route through openUrl.
 */
package com.obdavik.bonfoto.shared.helper

import android.content.Intent
import android.net.Uri
import com.blankj.utilcode.util.ActivityUtils

class ExternalLinksHelper {
    fun openTermsAndConditionsScreen() {
        openUrl("")
    }

    fun openPrivacyPolicyScreen() {
        openUrl("")
    }

    fun openUrl(url: String) {
        val internetIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        ActivityUtils.startActivity(internetIntent)
    }
}
