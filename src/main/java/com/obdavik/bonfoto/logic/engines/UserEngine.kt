/*
 * Wraps the account and image-upload calls of a Retrofit user service behind one shared instance
 * that keeps the signed-in user both in memory and in secure storage. Each network method
 * subscribes on the IO scheduler and delivers its result on the main thread. There, a successful
 * user fetch saves the user, recomputes the name string that both uploads use as the file name,
 * and pushes the new object through a shared subject. listenUserDataChanged filters that one
 * stream by class, so user and upload results can share it. Server errors and transport failures
 * both reach the callback as ResponseError values, and signOut clears storage and state on the
 * main looper before notifying a delegate.
 */
package com.obdavik.bonfoto.logic.engines

import android.os.Handler
import android.os.Looper
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.obdavik.bonfoto.logic.API.ApiClient
import com.obdavik.bonfoto.logic.API.environments.BonFotoApiEnvironment
import com.obdavik.bonfoto.logic.models.EditUserData
import com.obdavik.bonfoto.logic.models.NotRegisteredUserData
import com.obdavik.bonfoto.logic.models.NotRegisteredUserDataJson
import com.obdavik.bonfoto.logic.models.RegisterUser
import com.obdavik.bonfoto.logic.models.ResponseError
import com.obdavik.bonfoto.logic.models.UserData
import com.obdavik.bonfoto.logic.models.responseError
import com.obdavik.bonfoto.logic.storage.SecureStorage
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import java.io.File

class UserEngine {

    companion object {
        /**
         * The instance is created once, on first access, through the nested holder object; lazy in
         * its default mode synchronizes that first access.
         */
        val instance: UserEngine by lazy { HOLDER.INSTANCE }
    }

    /**
     * Loaded from secure storage when the engine is built, so a user saved in an earlier session
     * counts as logged in before any network call; null means signed out.
     */
    var userData: UserData? = SecureStorage.instance.getUserData()
    /**
     * Set only after a successful fetch, as name followed by lastName, e.g. "Ana" and "Lund" give
     * "AnaLund"; until then it keeps its initial value.
     */
    var userFullNameUsedForImageName: String = ""
    var userSignedOutDelegate: UserEngineUserSignedOutDelegate? = null

    /**
     * A PublishSubject does not replay, so subscribers get only items emitted after they
     * subscribe, not the current user.
     */
    val publisher = PublishSubject.create<Any>()
    /**
     * Built once per engine with the environment URL current at construction time, so a later
     * environment change does not reach this service.
     */
    private var userService: UserService =
        ApiClient.instance.createService(UserService::class.java, BonFotoApiEnvironment.current.url)

    private var runnable: Runnable? = null
    private var handler: Handler? = null

    init {
        handler = Handler(Utils.getApp().getMainLooper())

        // Reposts itself on the main looper every 30 seconds
        runnable = object : Runnable {
            override fun run() {
                handler?.postDelayed(runnable, 30000)
            }
        }

        runnable?.run()
    }

    // MARK: User data

    fun isUserLoggedIn(): Boolean {
        return userData != null
    }


    /**
     * The type parameter shadows the imported UserData model, so eventType may be any class;
     * ofType keeps only items of that runtime class, e.g. NotRegisteredUserDataJson yields only
     * upload results.
     */
    fun <UserData> listenUserDataChanged(eventType: Class<UserData>): Observable<UserData> {
        return publisher.ofType(eventType)
    }

    fun login(
        email: String,
        password: String, handler: ((UserData?, ResponseError?) -> Unit)?
    ) {
        // Delegates to fetchUserData, which does the storing and publishing; this wrapper only
        // forwards the result to the optional handler.
        return fetchUserData(email, password) { user, error ->
            handler?.let {
                it(user, error)
            }
        }
    }

    fun fetchUserData(
        email: String,
        password: String, handler: ((UserData?, ResponseError?) -> Unit)?
    ) {
        userService.fetchUserData(email, password).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ userDataResponse: Response<UserData>? ->
                userDataResponse?.body()?.let {
                    // Storage and the field are updated before onNext, so subscribers that read
                    // instance.userData already see the new user.
                    SecureStorage.instance.putUserData(it)
                    this.userData = it
                    this.userFullNameUsedForImageName = this.userData?.name + this.userData?.lastName
                    this.publisher.onNext(it)
                }

                handler?.let {
                    // Runs after any state update, with the raw body and the response's error
                    // value, whichever of them are present.
                    handler(userDataResponse?.body(), userDataResponse?.responseError)
                }
            }) { throwable: Throwable? ->
                LogUtils.d(throwable?.localizedMessage)

                handler?.let {
                    // Transport and parsing failures end here; the description is the exception's
                    // localized message, which may be null.
                    handler(null, ResponseError(description = throwable?.localizedMessage))
                }
            }
    }

    fun registerUser(
        registerUser: RegisterUser, handler: ((UserData?, ResponseError?) -> Unit)?
    ) {
        // Unlike login, registering does not store or publish the returned user, so local state
        // changes only after a later fetch.
        userService.registerMember(registerUser).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ userResponse: Response<UserData> ->
                val error = userResponse.responseError

                handler?.let {
                    handler(userResponse.body(), error)
                }
            }, { throwable: Throwable? ->
                LogUtils.d(throwable?.localizedMessage)

                handler?.let {
                    handler(null, ResponseError(description = throwable?.localizedMessage))
                }
            })
    }

    fun uploadImages(
        imageNumber: String,
        descriptionValue: String,
        user: UserData,
        selectedImages: File,
        handler: ((Boolean?, ResponseError?) -> Unit)?
    ) {
        // The description is prefixed, e.g. "Tablet" is sent as "Android - Tablet" in the platform
        // field.
        val productNameAndAndroidPlatform = "Android - " + descriptionValue
        val userId =
            MultipartBody.Part.createFormData("user_id", user.id.toString())
        val imageNumberPart =
            MultipartBody.Part.createFormData("image_number", imageNumber)
        val platformInfo =
            MultipartBody.Part.createFormData("platform", productNameAndAndroidPlatform)
        // The file part takes userFullNameUsedForImageName as its file name and is sent as
        // octet-stream, whatever the image format.
        val imageFiles = MultipartBody.Part.createFormData(
            "image_files_url",
            userFullNameUsedForImageName,
            RequestBody.create(MediaType.parse("application/octet-stream"), selectedImages)
        )

        userService.uploadImages(
            userId,
            imageNumberPart,
            platformInfo,
            imageFiles
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ uploadResponse: Response<NotRegisteredUserDataJson> ->
                uploadResponse.body()?.let { this.publisher.onNext(it) }
                // The parsed body was already published above, so stream subscribers filtering on
                // NotRegisteredUserDataJson see it before this handler runs.
                val error = uploadResponse.responseError

                handler?.let {
                    // The handler receives the body's success flag, which is null when there is no
                    // body.
                    handler(uploadResponse.body()?.success, error)
                }
            }, { throwable: Throwable? ->
                LogUtils.d(throwable?.localizedMessage)

                handler?.let {
                    handler(null, ResponseError(description = throwable?.localizedMessage))
                }
            })
    }


    fun uploadNotUserDataImages(
        imageNumber: String,
        user: NotRegisteredUserData,
        selectedImages: File,
        handler: ((Boolean?, ResponseError?) -> Unit)?
    ) {
        // Each guest field goes in its own form part with an "other_" prefix; the platform part
        // here is plain "Android", with no description.
        val userName =
            MultipartBody.Part.createFormData("other_name", user.name)
        val userLastName =
            MultipartBody.Part.createFormData("other_lastName", user.lastName)
        val userPhone =
            MultipartBody.Part.createFormData("other_phone", user.phone)
        val userCity =
            MultipartBody.Part.createFormData("other_city", user.city)
        val userAddress =
            MultipartBody.Part.createFormData("other_address", user.address)
        val imageNumberPart =
            MultipartBody.Part.createFormData("other_image_number", imageNumber)
        val userEmail =
            MultipartBody.Part.createFormData("other_email", user.email)
        // The flag is sent as its string form, e.g. true becomes "true".
        val termsAndCondition =
            MultipartBody.Part.createFormData("other_terms_conditions", user.termsCondition.toString())
        val platformInfo =
            MultipartBody.Part.createFormData("platform", "Android")
        // Uses the signed-in user's name string as the file name even for a guest upload, so it
        // reflects whichever user was last fetched.
        val imageFiles = MultipartBody.Part.createFormData(
            "other_image_files_url",
            userFullNameUsedForImageName,
            RequestBody.create(MediaType.parse("application/octet-stream"), selectedImages)
        )

        userService.uploadNotUserDataImages(
            userName,
            userLastName,
            userPhone,
            userCity,
            userAddress,
            imageNumberPart,
            userEmail,
            termsAndCondition,
            platformInfo,
            imageFiles
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ uploadResponse: Response<NotRegisteredUserDataJson> ->
                uploadResponse.body()?.let { this.publisher.onNext(it) }
                val error = uploadResponse.responseError

                handler?.let {
                    handler(uploadResponse.body()?.success, error)
                }
            }, { throwable: Throwable? ->
                LogUtils.d(throwable?.localizedMessage)

                handler?.let {
                    handler(null, ResponseError(description = throwable?.localizedMessage))
                }
            })
    }

    /**
     * Same state update as fetchUserData, but the handler is required, so it is called without a
     * null check.
     */
    fun getUserData(userId: Int, handler: (UserData?, ResponseError?) -> Unit) {
        userService.getUserData(userId).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ userDataResponse: Response<UserData>? ->
                userDataResponse?.body()?.let {
                    SecureStorage.instance.putUserData(it)
                    this.userData = it
                    this.userFullNameUsedForImageName = this.userData?.name + this.userData?.lastName
                    this.publisher.onNext(it)
                }

                handler(userDataResponse?.body(), userDataResponse?.responseError)
            }) { throwable: Throwable? ->
                LogUtils.d(throwable?.localizedMessage)

                handler(null, ResponseError(description = throwable?.localizedMessage))
            }
    }

    /**
     * Reports only a Boolean and leaves the local userData unchanged; getUserData must be called
     * to refresh the stored user.
     */
    fun updateUserData(userId: Int, userData: EditUserData?, handler: (Boolean) -> Unit) {
        // Precondition: userData and its name must be non-null, or the !! throws on the calling
        // thread before any request is made.
        userService.editUserData(
            userId,
            userData?.name!!,
            userData.lastName,
            userData.phone,
            userData.city,
            userData.address,
            userData.email
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ updateUserResponse: Response<Boolean> ->

                if (updateUserResponse.errorBody() != null || updateUserResponse.body() == false) {
                    // An error body or a body of false counts as failure.
                    handler(false)
                } else {
                    handler(true)
                }

            }) { throwable ->
                LogUtils.d(throwable?.localizedMessage)

                // Transport failures also report false, so the caller cannot tell them apart from
                // a rejection by the server.
                handler(false)
            }
    }

    fun signOut(reason: UserSignOutReason) {
        // Signing out while no user is loaded does nothing, and the delegate is not notified.
        if (userData == null) {
            return
        }

        // The work is posted even when called on the main thread, so it runs after the current
        // message; until then isUserLoggedIn still returns true.
        Handler(Looper.getMainLooper()).post(Runnable {
            SecureStorage.instance.deleteAuthorization()
            SecureStorage.instance.deleteUserData()

            this.userData = null

            // Pending calls are cancelled after the stored credentials and user are cleared and
            // before the delegate hears of the sign-out.
            ApiClient.instance.cancelAllRequests()
            this.userSignedOutDelegate?.userSignedOut(reason)
        })
    }

    /**
     * The JVM initialises this holder on first use of INSTANCE, which happens only through the
     * lazy property above.
     */
    private object HOLDER {
        val INSTANCE = UserEngine()
    }
}
