/*
 * Token response record whose snake_case property names match the JSON keys Gson maps, alongside
 * error and error_description fields.
 */
package com.obdavik.bonfoto.logic.models.auth

data class Authorization(
        val scope: String?,
        val token_type: String,
        val expires_in: Int,
        val refresh_token: String,
        val id_token: String,
        val access_token: String,
        val error: String,
        val error_description: String
)
