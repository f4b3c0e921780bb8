package com.obdavik.bonfoto.shared.helper

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipManager {

    /**
     * Writes destination as a zip holding each file under its own name.
     */
    fun zip(files: List<File>, destination: File) {
        ZipOutputStream(destination.outputStream().buffered()).use { zip ->
            for (file in files) {
                zip.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }
}
