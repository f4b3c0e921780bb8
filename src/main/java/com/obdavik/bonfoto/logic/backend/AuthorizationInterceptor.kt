/*
 * Implements OkHttp's Interceptor contract; intercept receives the request chain and returns a
 * nullable Response.
 */
package com.obdavik.bonfoto.logic.backend

import okhttp3.Interceptor
import okhttp3.Response

class AuthorizationInterceptor: Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response? {

            return null
    }
}
