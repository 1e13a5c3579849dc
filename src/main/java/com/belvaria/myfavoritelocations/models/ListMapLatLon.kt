/*
 * Data class that pairs an alias and a nombre with a latitude and longitude stored as strings.
 */
package com.belvaria.myfavoritelocations.models

data class ListMapLatLon(
    val alias: String = "",
    val nombre: String = "",
    val latitud: String = "",
    val longitud: String = ""
)
