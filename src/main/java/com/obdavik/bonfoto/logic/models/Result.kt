/*
 * Holds either data or an error; each factory sets only its own field, leaving the other null.
 */
package com.obdavik.bonfoto.logic.models

open class Result<T>(val data: T? = null, val error: ResponseError? = null) {
    companion object {
        fun <T> success(data: T): Result<T> {
            return Result(data = data)
        }
        fun <T> fromError(error: ResponseError?): Result<T> {
            return Result(error = error)
        }
    }
}
