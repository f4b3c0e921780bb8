/*
 * Retrofit definition of the config endpoint; wrapping the result in Response lets callers inspect
 * the HTTP status and error bodies.
 */
package com.obdavik.bonfoto.logic.engines

import com.obdavik.bonfoto.logic.models.AppConfiguration
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET

interface ConfigEngineService {

    @GET("config")
    fun getConfiguration(): Observable<Response<AppConfiguration>>
}
