/*
 * Keeps session state in Tray AppPreferences: authorization, user profile, app configuration,
 * environment, a first-launch flag and a device id. Each value sits under a key taken from an enum
 * name. Object values go through Gson to JSON strings on write and back on read. Readers swallow
 * any exception and return null, or false for the launch flag, so callers treat a corrupt entry
 * like a missing one. One shared instance is reached through the companion.
 */
package com.obdavik.bonfoto.logic.storage

import com.blankj.utilcode.util.LogUtils
import com.obdavik.bonfoto.frontend.BonFotoApp
import com.obdavik.bonfoto.logic.models.AppConfiguration
import com.obdavik.bonfoto.logic.models.UserData
import com.obdavik.bonfoto.logic.models.auth.Authorization
import com.google.gson.Gson
import java.util.UUID
import net.grandcentrix.tray.AppPreferences

class SecureStorage {

    companion object {
        /**
         * The first access builds the instance, and building it reads BonFotoApp.instance, so the
         * application object must exist before any call here.
         */
        val instance: SecureStorage by lazy { HOLDER.INSTANCE }
    }

    private object HOLDER {
        val INSTANCE = SecureStorage()
    }

    private var preferences: AppPreferences = AppPreferences(BonFotoApp.instance)


    @Suppress("EnumEntryName")
    private enum class SecureStorageKeys {
        USER_DATA, AUTHORIZATION, FIRSTTIMELAUNCH, ENVIRONMENT, DEVICE_UUID, APP_CONFIG
    }

    fun putFirstTimeLaunch(firstTimeLaunch: Boolean) {
        preferences.put(SecureStorageKeys.FIRSTTIMELAUNCH.toString(), firstTimeLaunch)
    }

    /**
     * Returns false both when the stored flag is false and when the read throws; result is a
     * non-null Boolean, so null never comes back.
     */
    fun getFirstTimeLaunch(): Boolean? {
        var result = false
        try {
            result = preferences.getBoolean(SecureStorageKeys.FIRSTTIMELAUNCH.toString())
        } catch (exception: Exception) {

        }
        return result
    }

    fun putAuthorization(authorization: Authorization) {
        LogUtils.d(SecureStorageKeys.AUTHORIZATION.toString())
        LogUtils.d(SecureStorageKeys.AUTHORIZATION.name)
        preferences.put(SecureStorageKeys.AUTHORIZATION.toString(), Gson().toJson(authorization))
    }

    fun getAuthorization(): Authorization? {
        try {
            // A null read, or any exception including Gson failing on malformed JSON, ends in the
            // null return below.
            val key = preferences.getString(SecureStorageKeys.AUTHORIZATION.toString())
            if (key != null) {
                return Gson().fromJson(key, Authorization::class.java)
            }
        } catch (exception: Exception) {
        }
        return null
    }

    fun deleteAuthorization() {
        preferences.remove(SecureStorageKeys.AUTHORIZATION.toString())
    }

    fun putUserData(userData: UserData) {
        preferences.put(SecureStorageKeys.USER_DATA.toString(), Gson().toJson(userData))
    }

    fun getUserData(): UserData? {
        try {
            val key = preferences.getString(SecureStorageKeys.USER_DATA.toString())
            if (key != null) {
                return Gson().fromJson(key, UserData::class.java)
            }
        } catch (exception: Exception) {
        }
        return null
    }

    fun deleteUserData() {
        preferences.remove(SecureStorageKeys.USER_DATA.toString())
    }

    fun putConfig(config: AppConfiguration) {
        preferences.put(SecureStorageKeys.APP_CONFIG.toString(), Gson().toJson(config))
    }

    fun getConfig(): AppConfiguration? {
        try {
            val key = preferences.getString(SecureStorageKeys.APP_CONFIG.toString())
            if (key != null) {
                return Gson().fromJson(key, AppConfiguration::class.java)
            }
        } catch (exception: Exception) {
        }
        return null
    }

    fun deleteAppConfig() {
        preferences.remove(SecureStorageKeys.APP_CONFIG.toString())
    }

    fun putCurrentEnvironment(environment: String) {
        // Gson encodes the string as a JSON literal, so prod is stored with quotes and
        // getCurrentEnvironment parses it back the same way.
        preferences.put(SecureStorageKeys.ENVIRONMENT.toString(), Gson().toJson(environment))
    }

    fun getCurrentEnvironment(): String? {
        try {
            val key = preferences.getString(SecureStorageKeys.ENVIRONMENT.toString())
            if (key != null) {
                return Gson().fromJson(key, String::class.java)
            }
        } catch (exception: Exception) {
        }
        return null
    }

    /**
     * Returns the stored id; a new one is made only when the read throws.
     */
    fun getDeviceUUID(): String {
        var device: String?
        try {
            device = preferences.getString(SecureStorageKeys.DEVICE_UUID.toString())
        } catch (exception: Exception) {
            // No stored id yet: create and persist a new one
            val random = "device_" + UUID.randomUUID().toString()
            preferences.put(SecureStorageKeys.DEVICE_UUID.toString(), random)
            device = random
        }
        return device!!
    }
}
