/*
 * Holds one album listed in the app configuration, with every field, including price and capacity,
 * kept as text.
 */
package com.obdavik.bonfoto.logic.models

data class Album(
    val album_id: String,
    val name: String,
    val price: String,
    val capacity: String,
    val format: String,
    val photo_link: String
) {

}
