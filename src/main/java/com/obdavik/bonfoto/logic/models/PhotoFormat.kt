/*
 * Pairs a numeric format_id with name, price and format, all three as strings.
 */
package com.obdavik.bonfoto.logic.models

data class PhotoFormat(val format_id: Int, val name: String, val price: String, val format: String)
