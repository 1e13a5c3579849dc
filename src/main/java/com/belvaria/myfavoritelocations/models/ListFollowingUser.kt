/*
 * Holds one user's foto, nombre, alias, id and correo for follower lists, each with a default.
 */
package com.belvaria.myfavoritelocations.models

class ListFollowingUser (val foto:String = "DEFAULT URL", val nombre: String = "DEFAULT NOMBRE", val alias: String = "DEFAULT ALIAS", val id: String = "DEFAULT ID", val correo: String = "DEFAULT CORREO")
