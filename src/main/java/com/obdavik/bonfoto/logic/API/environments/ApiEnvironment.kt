/*
 * Contract for a backend target, exposing the base URL that requests are sent to.
 */
package com.obdavik.bonfoto.logic.API.environments

interface ApiEnvironment {
    val url: String
}
