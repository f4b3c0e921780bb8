/*
 * Carries a displayable title and description for a failure and can be serialized;
 * localizedDescription returns the description.
 */
package com.obdavik.bonfoto.logic.models

import java.io.Serializable

class ResponseError() : Error(), Serializable {
    constructor(title: String? = null, description: String? = null) : this() {
        // Null arguments leave the defaults in place.
        title?.let { this.title = it }
        description?.let { this.description = it }
    }
    var title: String = "Gabim"
    var description: String = ""

    val localizedDescription: String
        get() {
            return description
        }
}
