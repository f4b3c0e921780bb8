/*
 * Holds the user's in-progress photo order as a singleton: selected bitmaps, chosen format and
 * album, and working folders under external storage. Files are staged in BonFoto/SelectedImages,
 * and the zip is written next to that folder as BonFoto/SelectedImages.zip.
 * createDocumentsDirectoryIfNeeded must run before compressSelectedImages so that
 * documentsDirectory is set. Pricing multiplies the image count by the selected format's price,
 * and reset clears both the selection state and everything under BonFoto.
 */
package com.obdavik.bonfoto.logic.engines

import android.graphics.Bitmap
import android.os.Environment
import com.obdavik.bonfoto.logic.models.Album
import com.obdavik.bonfoto.logic.models.PhotoFormat
import com.obdavik.bonfoto.shared.helper.ZipManager
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date

class ImagesEngine {

    var mainDocumentsDirectory: File
    val mainDirectory: String = "BonFoto"
    val subDirectory: String = "SelectedImages"
    var selectedImages: ArrayList<Bitmap>
    var selectedA4Image: Bitmap? = null
    var documentsDirectory: File? = null
    var compressedDirectory: File? = null
    var selectedFormat: PhotoFormat? = null
    var selectedAlbum: Album? = null

    init {
        mainDocumentsDirectory = Environment.getExternalStorageDirectory()
        selectedImages = ArrayList<Bitmap>()
    }

    private object HOLDER {
        val INSTANCE = ImagesEngine()
    }

    companion object {
        val instance: ImagesEngine by lazy { HOLDER.INSTANCE }
    }

    /**
     * Joins the user's full name and a 14-digit day-month-year-hour-minute-second stamp with no
     * separator; an empty name falls back to "image" followed by those digits.
     */
    fun getImageName(): String {

        var userName = UserEngine.instance.userFullNameUsedForImageName

        if (userName.length == 0) {
            userName = "image"
        }

        val date = SimpleDateFormat("ddMMyyyyHHmmss").format(Date())

        return userName + date
    }

    /**
     * Checks only that the folder exists on disk, not whether documentsDirectory has been
     * assigned.
     */
    fun documentsDirectoryExists(): Boolean {

        val path = mainDocumentsDirectory.absolutePath + "/" + mainDirectory + "/" + subDirectory + "/"

        val file = File(path)

        return if (file.exists()) {

            true

        } else {

            false

        }

    }

    fun createDocumentsDirectory() {

        val path = mainDocumentsDirectory.absolutePath + "/" + mainDirectory + "/" + subDirectory + "/"

        val file = File(path)

        if (!file.exists()) {

            file.mkdirs()

        }

        this.documentsDirectory = file
    }

    fun createDocumentsDirectoryIfNeeded() {

        // Also rebuilds when the folder exists but documentsDirectory was never set in this
        // process, because compressSelectedImages reads that field.
        if(!documentsDirectoryExists() || documentsDirectory == null) {

            createDocumentsDirectory()

        }

    }

    fun compressSelectedImages() {

        val path = this.mainDocumentsDirectory.absolutePath + "/" + this.mainDirectory + "/" + this.subDirectory + ".zip"

        this.compressedDirectory = File(path)

        val fileList = ArrayList<File>()

        val destinationFile = File(path)

        // The walk is recursive, so files in nested folders are zipped too; directories themselves
        // are filtered out.
        fileList.addAll(File(documentsDirectory?.path + "/").walk().filter { it.isFile })

        ZipManager.zip(fileList, destinationFile)

    }

    fun calculateTotalPrice(selectedImages: Int): Double {

        // Starts an asynchronous fetch but does not wait for it; the price below depends on
        // selectedFormat alone.
        if(ConfigEngine.instance.config == null) {

            ConfigEngine.instance.getConfiguration { _, _ ->

                System.out.print("Configurations are fetched!")
            }

        }

        if(selectedFormat?.price != null) {

            // The product goes through its string form before rounding. For example, 3 images at
            // 1.15 gives 3.4499999999999997, which RoundingMode.UP at scale 2 turns into 3.45.
            return BigDecimal((selectedImages.toDouble() * selectedFormat?.price!!.toDouble()).toString()).setScale(2, RoundingMode.UP).toDouble()

        } else {

            // When no format or no price is set, the total is 0.0.
            return 0.0

        }
    }

    fun reset() {

        this.selectedImages.clear()
        this.selectedA4Image = null
        this.selectedFormat = null
        this.selectedAlbum = null

        clearAllFiles()
    }

    fun clearAllFiles() {

        // Deleting BonFoto also removes the staged images and the zip stored inside it.
        val path = mainDocumentsDirectory.absolutePath + "/" + mainDirectory

        val file = File(path)

        if (file.exists()) {

            file.deleteRecursively()

        }

        this.selectedImages.clear()

        val pathForZippedFile = mainDocumentsDirectory.absolutePath + "/" + mainDirectory + "/" + subDirectory + ".zip"

        val fileForZippedImages = File(pathForZippedFile)

        if (fileForZippedImages.exists()) {

            fileForZippedImages.delete()

        }
    }
}
