/*
 * Holds the foto, nombre, alias and id of one search result, each with a default.
 */
package com.belvaria.myfavoritelocations.models

class ListSearchFollowers (val foto:String = "DEFAULT IMAGEN", val nombre: String = "DEFAULT NOMBRE", val alias: String = "DEFAULT ALIAS",
                           val id: String = "DEFAULT ID")
