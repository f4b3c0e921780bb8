/*
 * Measures free space on the external storage volume and compares it to a fixed 100 MiB threshold.
 */
package com.obdavik.bonfoto.shared.helper

import android.os.Environment
import android.os.StatFs

class DeviceInfoHelper {
    fun deviceHasEnoughStorage(): Boolean {
        return deviceRemainingFreeSpaceInBytes() > 100 * 1024 * 1024
    }

    fun deviceRemainingFreeSpaceInBytes(): Long {
        val stats = StatFs(Environment.getExternalStorageDirectory().path)
        // Both factors become Long before multiplying, so large volumes don't overflow Int.
        return stats.blockSize.toLong() * stats.availableBlocks.toLong()
    }
}
