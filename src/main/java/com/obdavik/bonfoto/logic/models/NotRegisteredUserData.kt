/*
 * Carries a non-registered user's name, contact, address and email strings together with the
 * termsCondition value, held as an Int.
 */
package com.obdavik.bonfoto.logic.models

data class NotRegisteredUserData(val name: String,
                                 val lastName: String,
                                 val phone: String,
                                 val address: String,
                                 val city: String,
                                 val email: String,
                                 val termsCondition: Int)
