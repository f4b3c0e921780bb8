package com.obdavik.bonfoto.logic.API

import com.obdavik.bonfoto.logic.API.environments.BonFotoApiEnvironment
import com.obdavik.bonfoto.logic.backend.AuthorizationInterceptor

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Process-wide holder of one OkHttp client and one Retrofit builder. The constructor is protected,
 * so callers use instance.
 */
open class ApiClient protected constructor() {

    // HTTP client and builder
    private var httpClientBuilder = okhttp3.OkHttpClient.Builder()
    private var httpClient: OkHttpClient
    private var builder: Retrofit.Builder
    private var retrofit: Retrofit

    // The private singleton holder
    private object HOLDER {
        val INSTANCE = ApiClient()
    }

    companion object {

        /**
         * Read once when the companion is initialised, so later changes to the current environment
         * do not change the default base URL.
         */
        val BASE_URL = BonFotoApiEnvironment.current.url

        /*
      * Provide a ApiClient to be used as a singleton
      * */
        val instance: ApiClient by lazy { HOLDER.INSTANCE }
    }

    /**
     * Cancels queued and running calls on the shared client, which affects every service created
     * from this instance.
     */
    fun cancelAllRequests() {
        this.httpClient.dispatcher().cancelAll()
    }

    /*
    * Builds a service of the given type against the given base URL
    * */
    fun <S> createService(serviceClass: Class<S>, baseUrl: String): S {
        return createService(serviceClass, baseUrl, null)
    }

    /**
     * Each call rebuilds retrofit from the shared builder with the given base URL. Services
     * created earlier keep the URL they were built with.
     */
    fun <S> createService(serviceClass: Class<S>, baseUrl: String, interceptor: AuthorizationInterceptor?): S {
        // Point the shared builder at the requested base URL
        builder.baseUrl(baseUrl)
        retrofit = builder.build()
        // Create and return the service class
        return retrofit.create(serviceClass)
    }

    // init block
    init {
        // Added as an application interceptor, so it runs once per call, before retries and
        // redirects.
        httpClientBuilder.interceptors().add(ApiInterceptor())
        // Each 30-second limit applies separately to connecting, writing and reading.
        httpClientBuilder.connectTimeout(30, TimeUnit.SECONDS)
        httpClientBuilder.writeTimeout(30, TimeUnit.SECONDS)
        httpClientBuilder.readTimeout(30, TimeUnit.SECONDS)

        // Build the HTTP client
        this.httpClient = httpClientBuilder.build()

        // Use rxjava2 as caller factory
        builder = Retrofit.Builder()
                .client(httpClient)
                .baseUrl(BASE_URL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())

        retrofit = builder.build()
    }

}
