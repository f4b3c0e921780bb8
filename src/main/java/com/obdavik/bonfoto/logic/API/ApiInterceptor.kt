package com.obdavik.bonfoto.logic.API

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds a JSON Content-Type header to every request on the shared client. addHeader appends, so any
 * existing Content-Type is kept alongside it.
 */
class ApiInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response {

        val original = chain?.request()

        // Create our request builder from the original
        // request and assign it to the custom builder
        val builder = original?.newBuilder()

        // Add a header
        builder?.addHeader("Content-Type","application/json;charset=UTF-8")

        // Build the modified request
        val request = builder?.build()

        return chain?.proceed(request)!!
    }

}
