/*
 * Runs the home screen, where the user picks photos, chooses one of two photo formats or an album,
 * can attach an A4 photo, and then cancels or uploads. onCreateView inflates the layout, finds
 * each widget and wires its click handler. Most handlers write the choice into the shared
 * ImagesEngine singleton and then call updateView to redraw prices and sections. Photos picked in
 * the gallery come back through onActivityResult, where each path is loaded, scaled down to a size
 * limit taken from ConfigEngine, and stored either as the single A4 image or in the list of
 * selected images. The isSelectingA4Photo flag decides which of the two slots a result fills.
 */
package com.obdavik.bonfoto.frontend.home

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.obdavik.bonfoto.R
import com.obdavik.bonfoto.frontend.application.DrawerLayoutProvider
import com.obdavik.bonfoto.logic.engines.ConfigEngine
import com.obdavik.bonfoto.logic.engines.ImagesEngine
import com.obdavik.bonfoto.logic.models.PhotoFormat
import com.obdavik.bonfoto.shared.frontend.controller.basecontroller.BaseController

import mehdi.sakout.fancybuttons.FancyButton

class HomeViewController: BaseController() {

    var mMenuButton: Button? = null
    var selectPicturesIntent: Intent? = null
    var selectedImagesTitleTextView: TextView? = null

    // Selected Pictures View
    var selectedPicturesView: RelativeLayout? = null
    var picturesPriceTextView: TextView? = null
    var deliveryPriceTextView: TextView? = null
    var totalPriceTextView: TextView? = null
    var selectedPicturesOpenGalleryButton: FancyButton? = null
    var selectedPicturesInfoTextView: TextView? = null

    // A4 Format
    var a4SectionTitleTextView: TextView? = null
    var a4SelectionButton: FancyButton? = null
    var a4SelectedButton: FancyButton? = null
    var a4SectionView: RelativeLayout? = null

    // Buttons
    var cancelButton: FancyButton? = null
    var uploadButton: FancyButton? = null
    var selectPicturesButton: FancyButton? = null
    var contactButton: Button? = null

    /**
     * onActivityResult handles a result only when its request code equals this value, so the
     * picker has to be started with the same code.
     */
    var RESULT_CODE_PICKER_IMAGES = 9000
    val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 100

    /**
     * Paths from the last multi-photo pick. Only the choose-pictures button clears this list, so
     * reopening the gallery from the selected-pictures view keeps it.
     */
    var previouslySelectedImages = ArrayList<String>()
    /**
     * When true, the next picker result is stored as the single A4 image instead of the photo
     * list. onActivityResult clears it once an A4 result arrives.
     */
    var isSelectingA4Photo = false

    // Photo Formats (Dimensions)
    var formatsView : LinearLayout? = null
    var firstFormatView: RelativeLayout? = null
    var secondFormatView: RelativeLayout? = null

    var firstFormatButton: ImageButton? = null
    var secondFormatButton: ImageButton? = null

    /**
     * Holds the configured photo formats; it is filled in onCreateView.
     */
    var formats: List<PhotoFormat> = emptyList()

    // Albumet
    var albumView: RelativeLayout? = null
    var albumButton: ImageButton? = null
    var selectedAlbumTextView: TextView? = null
    var selectedAlbumPriceTextView: TextView? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val rootView: View = inflater.inflate(R.layout.home_controller_layout, container, false)
        mMenuButton = rootView.findViewById<View>(R.id.home_menu_button) as Button
        mMenuButton!!.setOnClickListener{
            DrawerLayoutProvider.openDrawer()
        }

        selectPicturesButton = rootView.findViewById(R.id.choose_pictures_button)
        selectPicturesButton?.setOnClickListener {
            // A fresh selection starts with no remembered paths, while the open-gallery button
            // below keeps them.
            this.previouslySelectedImages.clear()
            this.selectPictures()
        }

        selectedImagesTitleTextView = rootView.findViewById(R.id.choosen_pictures_text_view)

        selectedPicturesView = rootView.findViewById(R.id.selected_pictures_container)
        picturesPriceTextView = rootView.findViewById(R.id.pictures_price_text_view)
        deliveryPriceTextView = rootView.findViewById(R.id.delivery_price_text_view)
        totalPriceTextView  = rootView.findViewById(R.id.total_price_text_view)
        selectedPicturesInfoTextView = rootView.findViewById(R.id.info_text_view)


        selectedPicturesOpenGalleryButton = rootView.findViewById(R.id.open_gallery_button)
        selectedPicturesOpenGalleryButton?.setOnClickListener{
            this.selectPictures()
        }

        // A4 Format
        a4SectionView = rootView.findViewById(R.id.a4_format_container)
        a4SectionTitleTextView = rootView.findViewById(R.id.a4_format_title_text_view)
        a4SelectionButton = rootView.findViewById(R.id.select_a4_photo_button)
        a4SelectionButton?.setOnClickListener{this.selectA4Photo()}

        a4SelectedButton = rootView.findViewById(R.id.selected_a4_photo_button)
        a4SelectedButton?.setOnClickListener{this.selectA4Photo()}

        cancelButton = rootView.findViewById(R.id.selected_pictures_cancel_button)
        cancelButton?.setOnClickListener{this.cancelButtonPressed()}

        uploadButton = rootView.findViewById(R.id.upload_pictures_button)
        uploadButton?.setOnClickListener{this.uploadButtonPressed()}

        contactButton = rootView.findViewById(R.id.home_contact_button)
        contactButton?.setOnClickListener {
            showContactDialog()
        }

        formatsView = rootView.findViewById(R.id.formats_container)
        firstFormatView = rootView.findViewById(R.id.first_format_container)
        secondFormatView = rootView.findViewById(R.id.second_format_container)

        firstFormatButton = rootView.findViewById(R.id.first_format_button)
        firstFormatButton?.setOnClickListener {
            // Choosing a format drops any chosen album, so only one of the two is active at a
            // time. With no config the format becomes null, and an empty photo_formats list makes
            // get(0) throw.
            ImagesEngine.instance.selectedAlbum = null
            ImagesEngine.instance.selectedFormat = ConfigEngine.instance.config?.photo_formats?.get(0)
            this.updateView()
        }

        secondFormatButton = rootView.findViewById(R.id.second_format_button)
        secondFormatButton?.setOnClickListener {
            ImagesEngine.instance.selectedAlbum = null
            // Reads index 1, so this button needs at least two configured formats.
            ImagesEngine.instance.selectedFormat = ConfigEngine.instance.config?.photo_formats?.get(1)
            this.updateView()
        }

        // The double-bang throws if the config or its photo_formats is null, so the config must be
        // loaded before this view is created.
        formats = ConfigEngine.instance.config?.photo_formats!!

        // Albums
        albumView = rootView.findViewById(R.id.album_container)

        albumButton = rootView.findViewById(R.id.album_select_button)
        albumButton?.setOnClickListener {
            this.showAlbumViewController()
        }
        selectedAlbumTextView = rootView.findViewById(R.id.album_description_text_view)
        selectedAlbumPriceTextView = rootView.findViewById(R.id.album_price_text_view)

        // Price Tags etc
        this.updateView()


        return rootView
    }



    override fun onAttach(view: View) {
        super.onAttach(view)

        // Set Default Format
        this.setDefaultFormat()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The A4 photo gets its own scale limit. If the config exists but the matching field is
        // null, the double-bang throws. With no config the limit is 1400.
        val maxDimension = if(ConfigEngine.instance.config != null){
            if(isSelectingA4Photo){
                ConfigEngine.instance.config!!.image_scale_size_for_a4!!.toInt()
            }else{
                ConfigEngine.instance.config!!.image_scale_size!!.toInt()
            }
        }else{
            1400
        }


        // A cancelled pick or a different request code changes nothing, and isSelectingA4Photo
        // also stays as it was.
        if (requestCode == RESULT_CODE_PICKER_IMAGES && resultCode == RESULT_OK) {

            showProgressHUD()
            if(isSelectingA4Photo){
                // The flag is cleared first, so the next pick goes to the photo list unless A4
                // mode is set again.
                isSelectingA4Photo = false
                // The old A4 image is cleared before the new one is loaded, so an empty result
                // list leaves no A4 image.
                ImagesEngine.instance.selectedA4Image = null
                if (data != null) {
                    val returnedData = data.getStringArrayListExtra("select_result")
                    if(returnedData != null){
                        // Each path overwrites selectedA4Image. If the picker returns three paths,
                        // only the third one is kept.
                        for(path in returnedData){
                            // Throws if the path cannot be loaded as a bitmap.
                            val bitmap = getBitmap(this, path)!!
                            val scaledBitmap: Bitmap = getScaledDownBitmap(this, bitmap, maxDimension)
                            ImagesEngine.instance.selectedA4Image = scaledBitmap
                        }
                        this.dismissProgressHUD()
                        this.updateView()
                    }else{
                        this.dismissProgressHUD()
                        this.updateView()
                    }
                }else{
                    this.dismissProgressHUD()
                    // A missing result Intent shows an error dialog instead of changing the
                    // selection.
                    this.showAlertDialog("Gabim", "Ndodhi nj\u00eb gabim, ju lutem provoni p\u00ebrs\u00ebri!")
                    this.updateView()
                }
            }else{
                // The new pick replaces the earlier photos rather than adding to them. The list is
                // emptied even if the result has no data.
                ImagesEngine.instance.selectedImages.clear()

                if (data != null) {
                    // The paths are stored so that a later gallery opening can refer back to this
                    // pick.
                    previouslySelectedImages = data.getStringArrayListExtra("select_result")

                    // Scale down every picked photo and keep it as a selected image
                    for(path in previouslySelectedImages){
                        val bitmap = getBitmap(this, path)!!
                        val scaledBitmap: Bitmap = getScaledDownBitmap(this, bitmap, maxDimension)
                        ImagesEngine.instance.selectedImages.add(scaledBitmap)
                    }

                    // The progress indicator shown before the loop is dismissed only after every
                    // bitmap has been scaled.
                    dismissProgressHUD()
                    this.updateView()
                }else{
                    this.dismissProgressHUD()
                    this.showAlertDialog("Gabim", "Ndodhi nj\u00eb gabim, ju lutem provoni p\u00ebrs\u00ebri!")
                    this.updateView()
                }
            }
        }
    }
}
