/*
 * Exercises the photo order flow on the home screen: choosing photos through
 * MultiImageSelectorActivity, formats, albums, the A4 gift photo, price texts, cancelling, and
 * uploading as a logged-in user or as a guest. The picker runs as a real Robolectric activity, and
 * its result is fed back into MainActivity. ImagesEngine holds the selection, format and album,
 * and the tests read it next to the screen. Uploads are checked through backend.lastUpload, a
 * folder that holds fields.json and the zipped photos.
 */
package com.obdavik.bonfoto

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import com.obdavik.bonfoto.frontend.MainActivity
import com.obdavik.bonfoto.logic.engines.ConfigEngine
import com.obdavik.bonfoto.logic.engines.ImagesEngine
import com.obdavik.bonfoto.logic.engines.UserEngine
import com.obdavik.bonfoto.logic.models.PhotoFormat
import mehdi.sakout.fancybuttons.FancyButton
import me.nereo.multi_image_selector.MultiImageSelectorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class OrderTest {

    private val engine get() = ImagesEngine.instance

    @Before
    fun photosOnTheDevice() {
        // Plenty of free blocks pass the storage check made before the picker opens. Five JPEGs
        // are written, all 1000 high and 2000, 1000 or 3000 wide, so the scaling can be seen.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000)
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        pictures.mkdirs()
        for ((name, width) in listOf("a" to 2000, "b" to 2000, "c" to 1000, "d" to 2000, "wide" to 3000)) {
            File(pictures, "$name.jpg").outputStream().use {
                Bitmap.createBitmap(width, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
        }
    }

    /**
     * Drains the activities started for a result and returns the picker request, skipping any
     * others; returns null when the picker was not opened.
     */
    private fun MainActivity.startedPicker(): Intent? = generateSequence { shadowOf(this).nextStartedActivityForResult }
        .firstOrNull { it.intent.component?.className == MultiImageSelectorActivity::class.java.name }?.intent

    /** Taps the button, ticks the named photos in the picker stand-in and hands its result back. */
    private fun MainActivity.pick(button: Int, vararg names: String): Intent {
        tap(button)
        // Relies on the picker layout: the first child of content holds the list at index 0 and
        // the confirm button at index 1. Photos are ticked by file name, and the picker's result
        // code and intent are handed to MainActivity as if the picker had returned.
        val request = startedPicker()!!
        val picker = Robolectric.buildActivity(MultiImageSelectorActivity::class.java, request).setup().get()
        val root = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val list = root.getChildAt(0) as ListView
        for (name in names) {
            val position = (0 until list.count).first { list.getItemAtPosition(it) == "$name.jpg" }
            shadowOf(list).performItemClick(position)
        }
        root.getChildAt(1).performClick()
        shadowOf(this).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        settle()
        return request
    }

    /**
     * Three photos unlock the A4 offer. Photo d then becomes the A4 photo, and the first album in
     * the dialog is chosen.
     */
    private fun MainActivity.orderWithA4AndAlbum() {
        pick(R.id.choose_pictures_button, "a", "b", "c")
        pick(R.id.select_a4_photo_button, "d")
        tap(R.id.album_select_button)
        shadowOf(latestAlert()).clickOnItem(0)
        settle()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.sendAndWait() {
        // The reset makes the wait end on this send's alert, not on an earlier one.
        ShadowAlertDialog.reset()
        tap(R.id.upload_pictures_button)
        settleUntil { alertMessage() != null }
    }

    @Test
    fun choosePhotosOpensThePickerWithTheConfiguredLimits() {
        val app = launchLoggedIn()
        // With only 100 free blocks, the not-enough-space alert appears and no picker starts.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100)
        app.tap(R.id.choose_pictures_button)
        assertTrue(alertMessage()!!.startsWith("Nuk keni hapsirë të mjaftuashme"))
        assertNull(app.startedPicker())

        photosOnTheDevice()
        // Clearing the config makes the tap fetch it first. The picker opens once the config
        // arrives, and no progress HUD is left on screen.
        ConfigEngine.instance.config = null
        app.tap(R.id.choose_pictures_button)
        settleUntil { app.startedPicker() != null }
        assertFalse(hudShowing())
        val first = app.pick(R.id.choose_pictures_button, "a", "c")
        // The picker takes its limits from the config: at least 2 photos, at most 5, in
        // multi-select mode 1.
        assertEquals(2, first.getIntExtra("min_select_count", 0))
        assertEquals(5, first.getIntExtra("max_select_count", 0))
        assertEquals(1, first.getIntExtra("select_count_mode", 0))
        assertEquals("Keni zgjedhur 2 fotografi", app.text(R.id.choosen_pictures_text_view))
        // The 2000x1000 photo is stored as 1400x700, while the 1000x1000 photo keeps its size.
        assertEquals(listOf(1400 to 700, 1000 to 1000), engine.selectedImages.map { it.width to it.height })

        val more = app.pick(R.id.open_gallery_button, "d")
        // Adding more photos passes the 2 already chosen as default_list, and the button shows the
        // total of 3.
        assertEquals(2, more.getStringArrayListExtra("default_list")!!.size)
        assertEquals("3 fotografi të zgjedhura", app.findViewById<FancyButton>(R.id.open_gallery_button).text)

        app.tap(R.id.selected_pictures_cancel_button)
        val fresh = app.pick(R.id.choose_pictures_button, "b", "c")
        // After cancel, the picker starts with nothing preselected and the new choice replaces the
        // old one.
        assertTrue(fresh.getStringArrayListExtra("default_list")!!.isEmpty())
        assertEquals(2, engine.selectedImages.size)
    }

    @Test
    fun formatsAndAlbumsSetThePrices() {
        val app = launchLoggedIn()
        app.pick(R.id.choose_pictures_button, "a", "b", "c")
        // Three photos at 0.29 € each give 0.87 €; adding 2.0 € post makes 2.87 €.
        assertEquals("Fotografitë: 0.87 €", app.text(R.id.pictures_price_text_view))
        assertEquals("Posta: 2.0 €", app.text(R.id.delivery_price_text_view))
        assertEquals("Totali: 2.87 €", app.text(R.id.total_price_text_view))
        assertTrue(app.findViewById<View>(R.id.first_format_button).isSelected)

        app.tap(R.id.second_format_button)
        assertEquals("13x18", engine.selectedFormat!!.format)
        assertFalse(app.findViewById<View>(R.id.first_format_button).isSelected)
        // The second format, 13x18, costs 0.45 € a photo: 1.35 + 2.0 = 3.35 €.
        assertEquals("Totali: 3.35 €", app.text(R.id.total_price_text_view))

        app.tap(R.id.album_select_button)
        shadowOf(latestAlert()).clickOnItem(1)
        settle()
        assertEquals("Albumi i madh", app.text(R.id.album_description_text_view))
        assertEquals("Albumi: 15.5 €", app.text(R.id.album_price_text_view))
        // The second album adds 15.5 €: 3.35 + 15.5 = 18.85 €.
        assertEquals("Totali: 18.85 €", app.text(R.id.total_price_text_view))

        app.tap(R.id.first_format_button)
        // Switching the format clears the album, so its price falls to 0.0 € and the total goes
        // back to 2.87 €.
        assertNull(engine.selectedAlbum)
        assertEquals("Albumi: 0.0 €", app.text(R.id.album_price_text_view))
        assertEquals("Totali: 2.87 €", app.text(R.id.total_price_text_view))
    }

    @Test
    fun photoPriceIsRoundedUpToCents() {
        engine.selectedFormat = PhotoFormat(1, "10x15", "0.29", "10x15")
        // The price is the format price times the count, rounded up to the cent: 0.29 × 7 = 2.03,
        // and 0.333 × 3 = 0.999 becomes 1.0. With no format the price is 0.0.
        assertEquals(2.03, engine.calculateTotalPrice(7), 0.0)
        engine.selectedFormat = PhotoFormat(2, "9x13", "0.333", "9x13")
        assertEquals(1.0, engine.calculateTotalPrice(3), 0.0)
        engine.selectedFormat = null
        assertEquals(0.0, engine.calculateTotalPrice(3), 0.0)
    }

    @Test
    fun enoughPhotosOfferTheA4Photo() {
        val app = launchLoggedIn()
        app.pick(R.id.choose_pictures_button, "a", "b")
        // Two photos do not show the A4 offer; a third one does.
        assertFalse(app.shows(R.id.a4_format_container))

        app.pick(R.id.open_gallery_button, "c")
        assertTrue(app.shows(R.id.a4_format_container))
        assertEquals("Një fotografi A4 dhuratë", app.text(R.id.a4_format_title_text_view))

        val request = app.pick(R.id.select_a4_photo_button, "wide")
        // The A4 picker asks for mode 0, a single photo, unlike the multi-select mode of the main
        // picker.
        assertEquals(0, request.getIntExtra("select_count_mode", 1))
        // The A4 photo keeps a larger size: 3000x1000 becomes 2800x933. It does not count among
        // the 3 selected photos.
        assertEquals(2800 to 933, engine.selectedA4Image!!.let { it.width to it.height })
        assertEquals("Keni zgjedhur fotografinë A4", app.text(R.id.a4_format_title_text_view))
        assertTrue(app.shows(R.id.selected_a4_photo_button))
        assertEquals(3, engine.selectedImages.size)

        app.pick(R.id.selected_a4_photo_button, "a")
        // Picking through the selected-A4 button replaces the A4 photo; 2000x1000 already fits and
        // keeps its size.
        assertEquals(2000 to 1000, engine.selectedA4Image!!.let { it.width to it.height })

        // With show_a4_format "0" in the config, the next format tap hides the A4 offer.
        ConfigEngine.instance.config = ConfigEngine.instance.config!!.copy(show_a4_format = "0")
        app.tap(R.id.first_format_button)
        assertFalse(app.shows(R.id.a4_format_container))
    }

    @Test
    fun cancelClearsTheOrder() {
        val app = launchLoggedIn()
        app.orderWithA4AndAlbum()
        // The documents directory is created before cancelling, and afterwards the BonFoto folder
        // under it must be gone.
        engine.createDocumentsDirectory()

        // Cancel empties the selection, the A4 photo, the format and the album, and returns to the
        // choose button.
        app.tap(R.id.selected_pictures_cancel_button)
        assertTrue(engine.selectedImages.isEmpty())
        assertNull(engine.selectedA4Image)
        assertNull(engine.selectedFormat)
        assertNull(engine.selectedAlbum)
        assertFalse(File(engine.mainDocumentsDirectory, "BonFoto").exists())
        assertTrue(app.shows(R.id.choose_pictures_button))
        assertFalse(app.shows(R.id.selected_pictures_container))
    }

    @Test
    fun sendingLoggedInUploadsTheZippedPhotos() {
        val app = launchLoggedIn()
        app.orderWithA4AndAlbum()
        app.sendAndWait()

        assertEquals("Ju Falemnderit!", shadowOf(latestAlert()).title)
        // For a logged-in order the upload folder name starts with product-. image_number counts
        // the 3 photos without the A4 photo, while the zip holds 4 files named from the user's
        // first and last name, with the A4 file ending in _A4.jpg.
        val upload = backend.lastUpload!!
        assertTrue(upload.name.startsWith("product-"))
        val fields = Gson().fromJson(File(upload, "fields.json").readText(), Map::class.java)
        assertEquals(UserEngine.instance.userData!!.id.toString(), fields["user_id"])
        assertEquals("3", fields["image_number"])
        // platform carries the chosen format and the name of album 0, picked in
        // orderWithA4AndAlbum.
        assertEquals("Android - Format: 10x15   Album: Albumi klasik", fields["platform"])
        val photos = ZipFile(File(upload, "image_files_url.zip")).use { zip -> zip.entries().toList().map { it.name } }
        assertEquals(4, photos.size)
        assertTrue(photos.all { it.startsWith("AnaBerisha") && it.endsWith(".jpg") })
        assertTrue(photos.any { it.endsWith("_A4.jpg") })
        // After a successful send the selection is cleared and the local zip is deleted.
        assertTrue(engine.selectedImages.isEmpty())
        assertFalse(File(engine.mainDocumentsDirectory, "BonFoto/SelectedImages.zip").exists())
    }

    @Test
    fun photoCountOutsideTheLimitsOrAServerFailureAlerts() {
        val app = launchLoggedIn()
        app.pick(R.id.choose_pictures_button, "a")
        app.tap(R.id.upload_pictures_button)
        // One photo is below the configured minimum of 2.
        assertEquals("Limiti minimal i zgjedhjes së fotografive është 2 fotografi", alertMessage())

        // Five copies of the first photo bring the count to 6, above the maximum of 5.
        repeat(5) { engine.selectedImages.add(engine.selectedImages[0]) }
        app.tap(R.id.upload_pictures_button)
        assertEquals("Limiti maximal i zgjedhjes së fotografive është 5 fotografi", alertMessage())

        app.pick(R.id.open_gallery_button, "b")
        // An id the server rejects makes the upload fail: lastUpload stays the same and no BonFoto
        // folder remains.
        UserEngine.instance.userData = UserEngine.instance.userData!!.copy(id = 9999)
        val uploadsBefore = backend.lastUpload
        app.sendAndWait()
        assertEquals("Ndodhi një gabim, provoni përsëri.", alertMessage())
        assertEquals(uploadsBefore, backend.lastUpload)
        assertFalse(File(engine.mainDocumentsDirectory, "BonFoto").exists())
    }

    @Test
    fun guestSendsThePhotosWithTheEnteredDetails() {
        val app = launchLoggedIn()
        // Signing out while home stays open makes the send button read Vazhdo. The button then
        // leads to the guest form without a progress HUD.
        signedOut()
        app.pick(R.id.choose_pictures_button, "a", "b")
        assertEquals("Vazhdo", app.findViewById<FancyButton>(R.id.upload_pictures_button).text)
        app.tap(R.id.upload_pictures_button)
        assertFalse(hudShowing())

        app.tap(R.id.not_register_screen_send_button)
        // The guest form checks in the same order as register: empty fields, malformed email, then
        // the terms switch.
        assertEquals("Të gjitha fushat duhet të plotësohen!", alertMessage())
        app.type(R.id.not_register_screen_name_edit_text, "Blerta")
        app.type(R.id.not_register_screen_lastname_edit_text, "Gashi")
        app.type(R.id.not_register_screen_phone_edit_text, "044555666")
        app.type(R.id.not_register_screen_address_edit_text, "Rr. UÇK 10")
        app.type(R.id.not_register_screen_city_edit_text, "Prizren")
        app.type(R.id.not_register_screen_email_edit_text, "blerta.example.com")
        app.tap(R.id.not_register_screen_send_button)
        assertEquals("Email-i është gabim!", alertMessage())
        app.type(R.id.not_register_screen_email_edit_text, "blerta@example.com")
        app.tap(R.id.not_register_screen_send_button)
        assertEquals("Duhet t'i pranoni kushtet dhe përmbajtjen e kontrates përpara se të vazhdoni!", alertMessage())

        app.findViewById<View>(R.id.not_register_screen_accept_privacy_policy_switch).performClick()
        ShadowAlertDialog.reset()
        app.tap(R.id.not_register_screen_send_button)
        settleUntil { alertMessage() != null }

        // A guest upload folder is named not_registered_user_data-. It sends the entered details
        // as other_* fields, the terms as "1" and 2 photos, and home then shows the choose button
        // again.
        assertEquals("Ju Falemnderit!", shadowOf(latestAlert()).title)
        val upload = backend.lastUpload!!
        assertTrue(upload.name.startsWith("not_registered_user_data-"))
        val fields = Gson().fromJson(File(upload, "fields.json").readText(), Map::class.java)
        assertEquals("Blerta", fields["other_name"])
        assertEquals("blerta@example.com", fields["other_email"])
        assertEquals("Prizren", fields["other_city"])
        assertEquals("1", fields["other_terms_conditions"])
        assertEquals("2", fields["other_image_number"])
        assertEquals(2, ZipFile(File(upload, "other_image_files_url.zip")).use { it.size() })
        assertTrue(app.shows(R.id.choose_pictures_button))
    }
}
