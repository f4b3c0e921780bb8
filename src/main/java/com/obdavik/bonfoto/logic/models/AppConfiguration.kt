package com.obdavik.bonfoto.logic.models

data class AppConfiguration(
    val app_name: String,
    val price_per_photo: String,
    val currency: String,
    val delivery_costs: String,
    val min_photo_selection: String,
    val max_photo_selection: String,
    val app_language: String,
    val image_compression_level: String,
    val image_scale_size: String,
    val image_scale_size_for_a4: String,
    val show_a4_format: String,
    val a4_selection_limit: String,
    val a4_format_title: String,
    val albums: List<Album>,
    var photo_formats: List<PhotoFormat>
) {
    /**
     * Parsed on each read, since Gson builds the class without running its initialisers; a
     * non-integer limit throws NumberFormatException.
     */
    val a4SelectionLimit: Int get() = a4_selection_limit.toInt()
    // Only the exact string "1" enables A4.
    val showA4Format: Boolean get() = show_a4_format.equals("1")
}
