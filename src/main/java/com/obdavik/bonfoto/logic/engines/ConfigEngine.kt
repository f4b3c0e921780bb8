/*
 * Keeps the app configuration as a process-wide singleton that starts from the copy in
 * SecureStorage. getConfiguration fetches a fresh copy over HTTP on an IO thread and delivers the
 * result on the main thread. A non-null body is written back to storage, replaces config and is
 * pushed to publisher subscribers, and only then does the optional callback run.
 */
package com.obdavik.bonfoto.logic.engines

import com.blankj.utilcode.util.LogUtils
import com.obdavik.bonfoto.logic.API.ApiClient
import com.obdavik.bonfoto.logic.API.environments.BonFotoApiEnvironment
import com.obdavik.bonfoto.logic.models.AppConfiguration
import com.obdavik.bonfoto.logic.models.ResponseError
import com.obdavik.bonfoto.logic.models.responseError
import com.obdavik.bonfoto.logic.storage.SecureStorage
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class ConfigEngine {

    /**
     * A hot subject, so only subscribers attached before a fetch completes see the new
     * configuration; nothing is replayed.
     */
    val publisher: PublishSubject<Any>
    var config: AppConfiguration?
    private var appConfigService = ApiClient.instance.createService(ConfigEngineService::class.java, BonFotoApiEnvironment.current.url)

    init {
        this.publisher = PublishSubject.create()
        // Nullable, which is why readers such as ImagesEngine.calculateTotalPrice check it before
        // use.
        this.config = SecureStorage.instance.getConfig()
    }

    private object HOLDER {
        val INSTANCE = ConfigEngine()
    }

    companion object {
        val instance: ConfigEngine by lazy { HOLDER.INSTANCE }
    }

    fun getConfiguration(handler: ((AppConfiguration?, ResponseError?) -> Unit)?) {


        // The service's base URL was fixed from BonFotoApiEnvironment.current when this singleton
        // was built, so a later environment switch does not reach it.
        this.appConfigService
                .getConfiguration()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    val config = it.body()

                    if (config != null) {
                        SecureStorage.instance.putConfig(config)
                        this.config = config

                        publisher.onNext(config)
                    }

                    if (handler != null) {

                        // Runs for every HTTP response, including non-2xx ones that Retrofit
                        // delivers here rather than to onError, so the body may be null.
                        handler(it.body(), it.responseError)

                    }

                }, {

                    // Network or parsing failures arrive here, and the cached config and stored
                    // copy are left untouched.
                    LogUtils.d(it.localizedMessage)

                    if (handler != null) {
                        handler(null, ResponseError(description = it.localizedMessage))
                    }

                })
    }
}
