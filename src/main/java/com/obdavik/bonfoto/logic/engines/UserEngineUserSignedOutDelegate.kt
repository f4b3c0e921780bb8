/*
 * Callback contract for being told that a user signed out, and for what reason.
 */
package com.obdavik.bonfoto.logic.engines

interface UserEngineUserSignedOutDelegate {
    fun userSignedOut(reason: UserSignOutReason)
}
