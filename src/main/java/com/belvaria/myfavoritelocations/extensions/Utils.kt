package com.belvaria.myfavoritelocations.extensions

import android.content.Context
import android.location.LocationManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

//firebase
var mAuthLogin = FirebaseAuth.getInstance()
var databaseReferenceLogin = FirebaseDatabase.getInstance().reference

//datos Usuario
var nameloginFirebase = ""
var emailloginFirebase = ""
var passwordloginFirebase = ""

//guarda los datos del inicio sesion con firebase
val user get() = FirebaseAuth.getInstance().currentUser
/**
 * Read anew on each use, for the user signed in then; user!! throws if no one is signed in.
 */
val database get() = FirebaseDatabase.getInstance().reference.child("users").child(user!!.uid)
var databaseUser = FirebaseDatabase.getInstance().reference.child("users")

//nombre de la nueva locacion y descripción de la misma
var nameNewLocation = ""
var descriptionNewLocation = ""

//chequea si gps esta activo
fun isGPSProvider(context: Context): Boolean {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // True when GPS is enabled in settings, whether or not a location fix exists yet.
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
}

//chequea si el proveedor de ubicacion por red esta activo
fun isNetworkProvider(context: Context): Boolean {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
}
