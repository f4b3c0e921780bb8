/*
 * Groups a user's name, phone, address, city and email as immutable strings for editing.
 */
package com.obdavik.bonfoto.logic.models

data class EditUserData(
    val name: String,
    val lastName: String,
    val phone: String,
    val address: String,
    val city: String,
    val email: String
)
