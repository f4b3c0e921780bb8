/*
 * Wraps a single success flag; data class equality compares only that flag.
 */
package com.obdavik.bonfoto.logic.models

data class NotRegisteredUserDataJson(val success: Boolean)
