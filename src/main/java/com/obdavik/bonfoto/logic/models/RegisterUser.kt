/*
 * Holds the same fields as NotRegisteredUserData plus a password, with termsCondition again held
 * as an Int.
 */
package com.obdavik.bonfoto.logic.models

data class RegisterUser(val name: String,
                        val lastName: String,
                        val phone: String,
                        val address: String,
                        val city: String,
                        val email: String,
                        val password: String,
                        val termsCondition: Int)
