/*
 * Retrofit definitions of the user endpoints: login, registration, profile read and edit, and
 * multipart photo uploads for registered and unregistered users. Every call returns an Observable
 * of Response, so HTTP error statuses arrive as responses to inspect rather than as stream errors.
 */
package com.obdavik.bonfoto.logic.engines

import com.obdavik.bonfoto.logic.models.NotRegisteredUserDataJson
import com.obdavik.bonfoto.logic.models.RegisterUser
import com.obdavik.bonfoto.logic.models.UserData
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface UserService {

    /**
     * Sends email and password as a form-encoded request body.
     */
    @FormUrlEncoded
    @POST("login")
    fun fetchUserData(@Field("email") email: String, @Field("password") password: String): Observable<Response<UserData>>

    @POST("register")
    fun registerMember(@Body memberData: RegisterUser): Observable<Response<UserData>>

    /**
     * userId fills the path segment, while the profile fields travel as query parameters rather
     * than in the body.
     */
    @PUT("editData/{userId}")
    fun editUserData(@Path("userId") userId: Int, @Query("name") name: String, @Query("lastName") lastName: String, @Query("phone") phone: String, @Query("city") city: String, @Query("address") address: String, @Query("email") email: String,): Observable<Response<Boolean>>

    @GET("userData/{userId}")
    fun getUserData(@Path("userId") userId: Int): Observable<Response<UserData>>


    @Multipart
    @POST("product")
    fun uploadImages(@Part userId: MultipartBody.Part, @Part imageNumber: MultipartBody.Part, @Part platform: MultipartBody.Part, @Part selectedImages: MultipartBody.Part): Observable<Response<NotRegisteredUserDataJson>>

    /**
     * Upload variant for users without an account, sending contact fields, a terms value and the
     * platform alongside the images in a single multipart request.
     */
    @Multipart
    @POST("not_registered_user_data")
    fun uploadNotUserDataImages(@Part name: MultipartBody.Part,
                                @Part lastName: MultipartBody.Part,
                                @Part phone: MultipartBody.Part,
                                @Part city: MultipartBody.Part,
                                @Part address: MultipartBody.Part,
                                @Part imageNumber: MultipartBody.Part,
                                @Part email: MultipartBody.Part,
                                @Part termsAndConditions: MultipartBody.Part,
                                @Part platform: MultipartBody.Part,
                                @Part selectedImages: MultipartBody.Part): Observable<Response<NotRegisteredUserDataJson>>

}
