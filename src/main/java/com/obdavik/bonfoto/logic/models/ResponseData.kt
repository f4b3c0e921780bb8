/*
 * Converts Observable failures into Result values instead of stream errors. toResult wraps each
 * item with Result.success and, on any error, emits one Result built from responseError, which
 * reads the error body only when the Throwable is an HttpException.
 */
package com.obdavik.bonfoto.logic.models

import com.google.gson.JsonParser
import io.reactivex.Observable
import io.reactivex.functions.Function
import retrofit2.HttpException
import retrofit2.Response

/**
 * Wraps emitted items in a successful [Result]; HTTP failures become an error [Result].
 */
fun <T> Observable<T>.toResult(): Observable<Result<T>> {
    return this.map { Result.success(it) }.onErrorResumeNext(Function {
        // Non-HTTP failures, or 2xx responses, give a null error, so the Result then has neither
        // data nor error.
        val error = it.onlyHttpException?.response()?.responseError
        return@Function Observable.just(Result.fromError(error))
    })
}

val Throwable.onlyHttpException: HttpException?
    get() = when (this) {
        is HttpException -> this
        else -> null
    }

val Response<*>.responseError: ResponseError?
    get() {
        // For example, code 404 with a body yields an error, while 200 yields null.
        if (errorBody() != null && (code() < 200 || code() > 299)) {
            if (errorBody()?.let { raw().hasJsonData } == true) {
                val jsonObject = JsonParser().parse(errorBody()?.string()).asJsonObject
                val errorObject = jsonObject.get("error").asJsonObject
                val title = errorObject?.get("errorTitle")?.asString
                val message = errorObject?.get("errorMessage")?.asString
                return ResponseError(title, message)
            } else {
                return ResponseError("Unknown Error", "The request resulted in an error with the response code: ${code()}")
            }
        }
        return null
    }

val okhttp3.Response.hasJsonData: Boolean
    get() {
        return this.body()?.contentType()?.type() == "application"
                && this.body()?.contentType()?.subtype() == "json"
    }
