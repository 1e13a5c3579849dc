/*
 * Holds one location entry with its image, owner alias and ids, and every field has a default, so
 * it can be built with no arguments.
 */
package com.belvaria.myfavoritelocations.models

class ListLocations (val imagen:String = "DEFAULT URL", val nombre: String = "DEFAULT NOMBRE", val descripcion: String = "DEFAULT DESCRIPCION", val fecha: String = "DEFAULT FECHA", val id: String = "DEFAULT ID", val foto:String = "DEFAULT FOTO", val alias: String = "DEFAULT ALIAS", val idUser: String = "DEFAULT ID", val pais: String = "")
