/*
 * Runs the home screen's photo ordering flow as extension functions on HomeViewController: picking
 * photos, showing the selection, format, album and prices, and uploading. All shared state lives
 * in the singletons ConfigEngine, ImagesEngine and UserEngine. updateView reads that state and
 * toggles the controller's views, so actions that change the selection or album call it
 * afterwards. An upload first checks the photo count against the config limits. It then writes the
 * selected bitmaps to disk with getImages, calls compressSelectedImages, and sends a zip file from
 * the documents directory through UserEngine. A logged-in user uploads directly; anyone else does
 * so after NotRegisteredUserViewController hands back their details.
 */
package com.obdavik.bonfoto.frontend.home

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.obdavik.bonfoto.R
import com.obdavik.bonfoto.frontend.notregistereduser.NotRegisteredUserViewController
import com.obdavik.bonfoto.logic.engines.ConfigEngine
import com.obdavik.bonfoto.logic.engines.ImagesEngine
import com.obdavik.bonfoto.logic.engines.UserEngine
import com.obdavik.bonfoto.shared.helper.DeviceInfoHelper
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import me.nereo.multi_image_selector.MultiImageSelectorActivity
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

fun HomeViewController.proceedToPhotoSelection() {
    // The storage check comes before any config is read, so a device short of space never opens
    // the picker.
    if (!(DeviceInfoHelper().deviceHasEnoughStorage())) {
        showAlertDialog("BonFoto", "Nuk keni hapsirë të mjaftuashme për procesim të fotografive. \n\nJu lutemi kujdesuni që të keni së paku 100Mb hapësirë të lirë në paisjen tuaj!")
        return
    }

    // The config limits win, and 50 and 150 apply only when the config or its field is null. For
    // example, a missing config sends a 50 to 150 window to the picker.
    val minSelectCount = ConfigEngine.instance.config?.min_photo_selection?.toInt() ?: 50
    val maxSelectCount = ConfigEngine.instance.config?.max_photo_selection?.toInt() ?: 150

    val intent = Intent(activity, MultiImageSelectorActivity::class.java)
    intent.putExtra("show_camera", false)
    intent.putExtra("min_select_count", minSelectCount)
    intent.putExtra("max_select_count", maxSelectCount)
    // 1 = multiple selection
    intent.putExtra("select_count_mode", 1)
    // Passing the earlier picks preselects them, so reopening the picker edits the current
    // selection instead of starting over.
    intent.putStringArrayListExtra("default_list", previouslySelectedImages)
    selectPicturesIntent = intent
    // The picked paths come back to the controller with the request code
    // RESULT_CODE_PICKER_IMAGES.
    startActivityForResult(intent, RESULT_CODE_PICKER_IMAGES)
}

internal fun HomeViewController.selectPictures() {

    // A null config is fetched under a progress HUD. On error an alert is shown and the picker
    // stays closed. On success proceedToPhotoSelection runs inside the callback, so its limits
    // come from the fetched config.
    if (ConfigEngine.instance.config == null) {
        showProgressHUD()
        ConfigEngine.instance.getConfiguration { configuration, e ->
            dismissProgressHUD()
            if (e != null) {
                showAlertDialog(
                    "BonFoto",
                    "Problem në komunikim me server!  \n\nJu lutemi kujdesuni që të qasje në internet dhe provoni përsëri!"
                )
                return@getConfiguration
            }
            print("Configurations are fetched!")
            proceedToPhotoSelection()
        }
    } else {
        proceedToPhotoSelection()
    }
}

internal fun HomeViewController.selectA4Photo() {
    // This picker and the multi-photo picker use the same request code, so this flag is the only
    // thing set here that tells their results apart.
    this.isSelectingA4Photo = true
    val intent = Intent(activity, MultiImageSelectorActivity::class.java)
    intent.putExtra("show_camera", false)
    // 0 = single selection
    intent.putExtra("select_count_mode", 0)
    intent.putStringArrayListExtra("default_list", previouslySelectedImages)
    selectPicturesIntent = intent
    startActivityForResult(intent, RESULT_CODE_PICKER_IMAGES)
}

internal fun HomeViewController.cancelButtonPressed() {
    // Clearing the engine and then redrawing returns the screen to its empty state, with the
    // select button visible.
    ImagesEngine.instance.reset()
    this.updateView()
}

internal fun HomeViewController.uploadButtonPressed() {

    // check if min max photo criterias are met
    val imagesCount = ImagesEngine.instance.selectedImages.size
    val minSelectionCount = ConfigEngine.instance.config?.min_photo_selection
    val maxSelectionCount = ConfigEngine.instance.config?.max_photo_selection
    // Worked example with min 50 and max 150: 49 images stop at the first alert, 151 at the
    // second, and 50 to 150 go on to upload. Both limits are read with !!, so a config must be
    // loaded by now.
    if (imagesCount < minSelectionCount!!.toInt()) {

        showAlertDialog(
            "BonFoto",
            "Limiti minimal i zgjedhjes së fotografive është $minSelectionCount fotografi"
        )
        return
    } else if (imagesCount > maxSelectionCount!!.toInt()) {
        showAlertDialog(
            "BonFoto",
            "Limiti maximal i zgjedhjes së fotografive është $maxSelectionCount fotografi"
        )
        return
    }

    // upload logic
    this.showProgressHUDWithTitle("Duke i dërguar fotografitë...")

    // The progress HUD is already shown before this branch. The other branch shows it again once
    // the details screen returns.
    if (UserEngine.instance.isUserLoggedIn()) {

        // First and last name are joined with no separator, so name A and lastName B give AB.
        UserEngine.instance.userFullNameUsedForImageName = UserEngine.instance.userData?.name + UserEngine.instance.userData?.lastName
        this.askForStoragePermissions()

            // The steps run in a fixed order. getImages writes the JPEG files,
            // compressSelectedImages runs next, and then the zip path is built as documents path,
            // mainDirectory, subDirectory plus ".zip".
            this.getImages {
                ImagesEngine.instance.compressSelectedImages()
                val userData = UserEngine.instance.userData
                val imagesCount = ImagesEngine.instance.selectedImages.size.toString()
                val zipFilePath =
                    ImagesEngine.instance.mainDocumentsDirectory.absolutePath.toString() + "/" + ImagesEngine.instance.mainDirectory + "/" + ImagesEngine.instance.subDirectory + ".zip"
                val zipFile = File(zipFilePath)
                // A missing format or album leaves its label empty, for example "Format: 10x15
                // Album: " when no album is chosen.
                val imagesFormat = "Format: " + (ImagesEngine.instance.selectedFormat?.format ?: "").plus(
                    "   Album: ${ImagesEngine.instance.selectedAlbum?.name ?: ""}"
                )
                UserEngine.instance.uploadImages(
                    imagesCount,
                    imagesFormat, userData!!, zipFile
                ) { successful, error ->
                    this.dismissProgressHUD()
                    // The error case is checked first: it shows the failure alert and calls
                    // clearAllFiles without reset, so the selection stays. A true result resets
                    // the selection and the view. A false or null result with no error only shows
                    // the failure alert.
                    if (error != null) {
                        this.showUploadFailedAlert()
                        ImagesEngine.instance
                            .clearAllFiles()
                    } else if (successful == true) {
                        this.showUploadSuccessfulAlert()
                        this.reset()
                    } else {
                        this.showUploadFailedAlert()
                    }
                }
            }
    } else {
        // For a user who is not logged in, a details screen is pushed. Its done handler gets the
        // entered user and repeats the upload path through uploadNotUserDataImages, which receives
        // no format line.
        val notRegisteredUserViewController = NotRegisteredUserViewController()
        notRegisteredUserViewController.notRegisteredUserViewControllerDoneHandler = { user ->

            this.showProgressHUDWithTitle("Duke i dërguar fotografitë...")
            UserEngine.instance.userFullNameUsedForImageName = user.name + user.lastName
            this.askForStoragePermissions()

            this.getImages {
                ImagesEngine.instance.compressSelectedImages()
                val imagesCount = ImagesEngine.instance.selectedImages.size.toString()
                val zipFilePath =
                    ImagesEngine.instance.mainDocumentsDirectory.absolutePath.toString() + "/" + ImagesEngine.instance.mainDirectory + "/" + ImagesEngine.instance.subDirectory + ".zip"
                val zipFile = File(zipFilePath)

                UserEngine.instance.uploadNotUserDataImages(
                    imagesCount, user, zipFile
                ) { successful, error ->
                    this.dismissProgressHUD()
                    if (error != null) {
                        this.showUploadFailedAlert()
                        ImagesEngine.instance
                            .clearAllFiles()
                    } else if (successful == true) {
                        this.showUploadSuccessfulAlert()
                        this.reset()
                    } else {
                        this.showUploadFailedAlert()
                    }
                }
            }
        }
        // HorizontalChangeHandler on both push and pop makes the details screen slide in and slide
        // back out.
        val routerTransaction = RouterTransaction.with(notRegisteredUserViewController)
            .pushChangeHandler(HorizontalChangeHandler())
            .popChangeHandler(HorizontalChangeHandler())
        router.pushController(routerTransaction)
    }
}

fun HomeViewController.updateView() {
    // The visibility toggles come in pairs. With images, the selection, formats and album views
    // show and the select button hides; without images it is the reverse. The A4 section changes
    // only in the first branch.
    if (areImagesSelected()) {
        selectedPicturesView?.visibility = View.VISIBLE
        selectPicturesButton?.visibility = View.GONE
        formatsView?.visibility = View.VISIBLE
        albumView?.visibility = View.VISIBLE

        // A4
        if (shouldShowA4PhotoView()) {
            this.a4SectionView?.visibility = View.VISIBLE
            this.updateA4View()
        } else {
            this.a4SectionView?.visibility = View.GONE
        }
        // selected photos
        this.updateSelectedImagesView()
    } else {
        selectedPicturesView?.visibility = View.GONE
        selectPicturesButton?.visibility = View.VISIBLE
        formatsView?.visibility = View.GONE
        albumView?.visibility = View.GONE
    }

    // The button label follows the same login check as uploadButtonPressed. Logged-in users send
    // at once, while others continue to the details screen.
    if (UserEngine.instance.isUserLoggedIn()) {
        this.uploadButton?.text = this.activity?.resources?.getString(R.string.send)
    } else {
        this.uploadButton?.text = this.activity?.resources?.getString(R.string.continue_text)
    }

    updateFormatView()
    updateAlbumsView()
}

fun HomeViewController.areImagesSelected(): Boolean {
    // Only bitmaps in selectedImages count toward this; the A4 image is held apart in
    // selectedA4Image.
    return this.selectedAssets().isNotEmpty()
}

fun HomeViewController.selectedAssets(): ArrayList<Bitmap> {
    return ImagesEngine.instance.selectedImages
}

fun HomeViewController.updateA4View() {
    // A chosen A4 image swaps the pick button for the selected one. Otherwise the title comes from
    // the config's a4_format_title.
    if (ImagesEngine.instance.selectedA4Image != null) {
        this.a4SectionTitleTextView?.text = "Keni zgjedhur fotografinë A4"
        this.a4SelectionButton?.visibility = View.GONE
        this.a4SelectedButton?.visibility = View.VISIBLE
    } else {
        this.a4SectionTitleTextView?.text = ConfigEngine.instance.config?.a4_format_title
        this.a4SelectionButton?.visibility = View.VISIBLE
        this.a4SelectedButton?.visibility = View.GONE
    }
}

fun HomeViewController.updateSelectedImagesView() {

    val selectedImagesCount = selectedAssets().size

    // texts
    this.selectedPicturesOpenGalleryButton?.text = "$selectedImagesCount fotografi të zgjedhura"
    this.selectedImagesTitleTextView?.text = "Keni zgjedhur $selectedImagesCount fotografi"

    // This fetch is asynchronous. The prices below use whatever config is present on this pass, with
    // no delivery cost while there is none, and are not recomputed when the fetch finishes.
    if (ConfigEngine.instance.config == null) {
        ConfigEngine.instance.getConfiguration { configuration, e ->
            if (e != null) {
                print("Error fetching configs")
                return@getConfiguration
            }
            print("Configurations are fetched!")
        }
    }

    // Prices logic
    val price = ImagesEngine.instance.calculateTotalPrice(selectedImagesCount)
    val currency = ConfigEngine.instance.config?.currency
    val albumPrice = if (ImagesEngine.instance.selectedAlbum != null) {
        // The album price becomes a string here so it can go into the label as text. It is parsed
        // back to Double for the total.
        ImagesEngine.instance.selectedAlbum?.price.toString()
    } else {
        "0.0"
    }
    val delivery = ConfigEngine.instance.config?.delivery_costs?.toDouble() ?: 0.0
    val totalPrice = delivery.plus(price).plus(albumPrice.toDouble())

    // Price Labels
    this.picturesPriceTextView?.text = "Fotografitë: $price $currency"
    this.selectedAlbumPriceTextView?.text = "Albumi: $albumPrice $currency"
    this.deliveryPriceTextView?.text = "Posta: $delivery $currency"
    this.totalPriceTextView?.text = "Totali: $totalPrice $currency"


    // Like the button label, the hint names the action that matches the user's login state.
    if (UserEngine.instance.isUserLoggedIn()) {
        this.selectedPicturesInfoTextView?.text = "Shtyp 'Dërgo' për të proceduar më tutje"
    } else {
        this.selectedPicturesInfoTextView?.text = "Shtyp 'Vazhdo' për të proceduar më tutje"
    }
}

fun HomeViewController.showUploadSuccessfulAlert() {
    showAlertDialog(
        "Ju Falemnderit!",
        "Porosia u dërgua me sukses. \n\nJu lutemi mos i fshini fotografitë nga telefoni juaj, deri sa të merrni konfirmim përmes telefonit nga stafi ynë rreth gjendjes së dërgesës. \n\n Faleminderit, PixelStudio"
    )
}

fun HomeViewController.showUploadFailedAlert() {
    showAlertDialog("BonFoto", "Ndodhi një gabim, provoni përsëri.")
}

fun HomeViewController.reset() {
    // updateA4View still runs after updateView has hidden the A4 section. This returns the
    // section's title and buttons to their unselected state for the next time it shows.
    ImagesEngine.instance.reset()
    this.updateView()
    this.updateA4View()
}

fun HomeViewController.shouldShowA4PhotoView(): Boolean {
    // An empty selection returns false at the first check, so config is not read, and so does a
    // missing config. For example, with a4SelectionLimit 100, 99 images hide the A4 section and 100
    // show it.
    if (selectedAssets().size > 0 && ConfigEngine.instance.config?.showA4Format == true && selectedAssets().size >= ConfigEngine.instance.config?.a4SelectionLimit!!) {
        return true
    }
    return false
}

/**
 * Lets the user pick one of the configured albums; it becomes the selected album.
 */
fun HomeViewController.showAlbumViewController() {
    // Without a config or an album list, the function returns before building a dialog. Each
    // dialog item shows name, price and currency, and the tapped index picks the matching album.
    val albums = ConfigEngine.instance.config?.albums ?: return
    AlertDialog.Builder(activity)
        .setTitle("Albumi")
        .setItems(albums.map { "${it.name} (${it.price} ${ConfigEngine.instance.config?.currency})" }.toTypedArray()) { _, which ->
            ImagesEngine.instance.selectedAlbum = albums[which]
            this.updateView()
        }
        .show()
}

/**
 * The first configured format is chosen while neither a format nor an album is.
 */
fun HomeViewController.setDefaultFormat() {
    if (ImagesEngine.instance.selectedFormat == null && ImagesEngine.instance.selectedAlbum == null) {
        // firstOrNull gives null for an empty format list, so no format is chosen, but the view is
        // still redrawn.
        ImagesEngine.instance.selectedFormat = formats.firstOrNull()
        this.updateView()
    }
}

fun HomeViewController.updateFormatView() {
    val selectedFormat = ImagesEngine.instance.selectedFormat
    // There are only two format slots. With one format the second view hides, and a third format
    // has no view. getOrNull keeps a short list from throwing, and the null check keeps an
    // unchosen format from marking a button.
    firstFormatView?.visibility = if (formats.size > 0) View.VISIBLE else View.GONE
    secondFormatView?.visibility = if (formats.size > 1) View.VISIBLE else View.GONE
    firstFormatButton?.isSelected = selectedFormat != null && selectedFormat == formats.getOrNull(0)
    secondFormatButton?.isSelected = selectedFormat != null && selectedFormat == formats.getOrNull(1)
}

fun HomeViewController.updateAlbumsView() {
    // With no album chosen, a prompt to choose one is shown in its place.
    selectedAlbumTextView?.text = ImagesEngine.instance.selectedAlbum?.name ?: "Zgjidhni një album"
}

fun getBitmap(controller: Controller, path: String): Bitmap? {
    // BitmapFactory.decodeFile returns null when the file can't be decoded, so callers must handle
    // null. The image is decoded at full size.
    return BitmapFactory.decodeFile(path)
}

/**
 * Scales the bitmap down, keeping its proportions, so that its longer side is at most maxDimension.
 */
fun getScaledDownBitmap(controller: Controller, bitmap: Bitmap, maxDimension: Int): Bitmap {
    // Worked example: a 4000x3000 bitmap with maxDimension 2000 gets ratio 0.5 and becomes
    // 2000x1500. A bitmap already within the limit is returned as the same instance. max(1, …)
    // stops a thin side from rounding to zero, so 10000x1 at 1000 gives 1000x1.
    val longerSide = max(bitmap.width, bitmap.height)
    if (longerSide <= maxDimension) {
        return bitmap
    }
    val ratio = maxDimension.toDouble() / longerSide
    return Bitmap.createScaledBitmap(
        bitmap,
        max(1, (bitmap.width * ratio).roundToInt()),
        max(1, (bitmap.height * ratio).roundToInt()),
        true
    )
}

fun HomeViewController.askForStoragePermissions() {
    // Write and read external storage are requested together through Dexter. Both listener
    // callbacks are empty, so nothing here reacts to the user's answer.
    Dexter.withActivity(activity!!)
        .withPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ).withListener(object : MultiplePermissionsListener {
            override fun onPermissionsChecked(report: MultiplePermissionsReport) {}

            override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {}
        }).check()
}

/**
 * Writes the selected photos and the A4 photo as JPEG files into the documents folder, which a
 * reset may have removed, then calls done.
 */
fun HomeViewController.getImages(done: () -> Unit) {
    val engine = ImagesEngine.instance
    engine.createDocumentsDirectory()
    // Quality comes from the config compression level read with !!, so a config must be loaded.
    // Bitmap.compress expects 0 to 100.
    val quality = ConfigEngine.instance.config!!.image_compression_level.toInt()
    val name = engine.getImageName()
    // File names use a 1-based index. For the name AB with two images and an A4 photo, the files
    // are AB_1, AB_2 and AB_A4. The A4 entry is added only when an A4 image is set.
    val images = engine.selectedImages.mapIndexed { index, bitmap -> "${name}_${index + 1}" to bitmap } +
            listOfNotNull(engine.selectedA4Image?.let { "${name}_A4" to it })
    for ((fileName, bitmap) in images) {
        // use closes each stream even if compress throws. Opening the stream truncates any file
        // with the same name, so a second run overwrites the earlier files.
        File(engine.documentsDirectory, "$fileName.jpg").outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
        }
    }
    // done runs on the calling thread only after every file has been written.
    done()
}
