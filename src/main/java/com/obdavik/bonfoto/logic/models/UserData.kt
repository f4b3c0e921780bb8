/*
 * Immutable user profile record that SecureStorage turns into JSON with Gson, using these field
 * names as keys.
 */
package com.obdavik.bonfoto.logic.models

data class UserData(
        val id: Int,
        val name: String,
        val lastName: String,
        val email: String,
        val phone: String,
        val address: String,
        val city: String,
        val termsCondition: Int
)
