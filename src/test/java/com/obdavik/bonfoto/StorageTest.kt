/*
 * Checks under Robolectric that app settings outlive the objects that hold them. After launch, a
 * config fetched into SecureStorage is read back equally by a new ConfigEngine and by the shared
 * instance. Values put through one SecureStorage are seen, and can be deleted, through another.
 */
package com.obdavik.bonfoto

import com.obdavik.bonfoto.logic.engines.ConfigEngine
import com.obdavik.bonfoto.logic.models.auth.Authorization
import com.obdavik.bonfoto.logic.storage.SecureStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {

    @Test
    fun launchFetchesTheConfigAndTheNextEngineReadsItBack() {
        signedOut()
        SecureStorage.instance.deleteAppConfig()
        assertNull(ConfigEngine().config)

        launchApp()
        // Waits until storage holds a config, so the reads below come after the fetch that launch
        // starts.
        settleUntil { SecureStorage.instance.getConfig() != null }

        val config = ConfigEngine().config!!
        assertEquals("€", config.currency)
        assertEquals(listOf("10x15", "13x18"), config.photo_formats.map { it.format })
        assertEquals(config, ConfigEngine.instance.config)
    }

    @Test
    fun storedSettingsOutliveTheInstance() {
        val storage = SecureStorage()
        assertFalse(storage.getFirstTimeLaunch()!!)
        storage.putFirstTimeLaunch(true)
        storage.putCurrentEnvironment("LOCAL")
        val authorization = Authorization(null, "Bearer", 3600, "r", "i", "a", "", "")
        storage.putAuthorization(authorization)

        val deviceId = storage.getDeviceUUID()
        // The id must be device_ followed by 36 hex digits and dashes, the text length of a UUID,
        // and must stay the same on each call.
        assertTrue(deviceId.matches(Regex("device_[0-9a-f-]{36}")))
        assertEquals(deviceId, storage.getDeviceUUID())

        // A second SecureStorage sees all that the first wrote, so the values live in storage and
        // not in the instance.
        val later = SecureStorage()
        assertEquals(deviceId, later.getDeviceUUID())
        assertTrue(later.getFirstTimeLaunch()!!)
        assertEquals("LOCAL", later.getCurrentEnvironment())
        assertEquals(authorization, later.getAuthorization())
        later.deleteAuthorization()
        assertNull(storage.getAuthorization())
    }
}
