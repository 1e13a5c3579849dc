/*
 * Shows on a Google map the public locations of the user whose id is passed to the constructor,
 * and lets the signed-in user copy one of them into their own "pendientes" list. The constructor
 * id is kept in the fragment arguments, and the database getter reads it back on every access.
 * Once the map is ready, a live listener on that user's "localizaciones" rebuilds all markers on
 * each change and records names in keyLoc. Tapping an info window checks the name against keyLoc,
 * rereads the locations once, opens a confirmation dialog for each match, and writes the copy
 * under the current user on accept.
 */
package com.belvaria.myfavoritelocations.menu.myprofile.followers

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.belvaria.myfavoritelocations.R
import com.belvaria.myfavoritelocations.maps.CustomInfoWindowForGoogleMap

import java.util.HashMap

class FragmentMapDetailFollower(id: String? = null) : Fragment(),OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {
    /**
     * Storing the id in arguments rather than a field lets requireArguments() in the database
     * getter find it again after the system recreates the fragment.
     */
    init { arguments = Bundle().apply { putString("id", id) } }

    private var mMap: GoogleMap? = null

    private val tmpRealTimeMarkers = ArrayList<Marker>()
    private val realTimeMarkers = ArrayList<Marker>()

    lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    lateinit var lastLocation: Location

    var user : FirebaseUser? = FirebaseAuth.getInstance().currentUser

    val database get() = FirebaseDatabase.getInstance().reference.child("users").child(requireArguments().getString("id").toString())
    /**
     * Evaluated at construction, so a signed-in user must exist by then or the non-null assertion
     * throws.
     */
    var databaseUser = FirebaseDatabase.getInstance().reference.child("users").child(user?.uid!!)

    var lat = ""
    var lon = ""
    var descripcion = ""
    var nom = ""

    /**
     * Holds both the database keys and the names of public locations; onInfoWindowClick only tests
     * membership.
     */
    var keyLoc = ArrayList<String>()
    private var locationsListener: ValueEventListener? = null

    /**
     * Listening starts before the permission check, so markers appear even without location
     * permission; the early return then skips the zoom controls, the my-location layer, the click
     * listener and the custom info window.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        showMapsListLocations()

        if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context!!,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        mMap!!.uiSettings.isZoomControlsEnabled = true
        mMap!!.isMyLocationEnabled = true

        mMap!!.setOnInfoWindowClickListener(this)

        mMap!!.setInfoWindowAdapter(CustomInfoWindowForGoogleMap(context!!))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_map_detail, container, false)

        val mapFragment = childFragmentManager.findFragmentById(R.id.mapDetail) as SupportMapFragment?
        mapFragment?.getMapAsync(this)

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context!!)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches only the listener held in locationsListener so the callback stops touching the
        // map after the view is gone.
        locationsListener?.let { database.child("localizaciones").removeEventListener(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
    }

    /**
     * Each snapshot delivers the whole "localizaciones" list, so markers are rebuilt from scratch
     * rather than patched.
     */
    fun showMapsListLocations(){
        locationsListener = database.child("localizaciones").addValueEventListener(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                // Markers from the previous snapshot are removed from the map first, so deleted or
                // newly private locations disappear.
                for (realTimeMarker in realTimeMarkers) {
                    realTimeMarker.remove()
                }
                tmpRealTimeMarkers.clear()

                // Only public locations get a marker
                for (ds in dataSnapshot.children) {
                    val privada = ds.child("privada")
                    // Entries whose "privada" is missing or holds anything else are skipped.
                    if (privada.value.toString() == "no") {
                        // keyLoc is appended on every snapshot without being cleared.
                        keyLoc.add(ds.key.toString())
                        nom = ds.child("nombre").value.toString()
                        keyLoc.add(nom)
                        descripcion = ds.child("descripcion").value.toString()
                        // The round trip through Double normalizes the text, so "41" becomes
                        // "41.0". Non-numeric text throws NumberFormatException.
                        lat = ds.child("latitud").value.toString().toDouble().toString()
                        lon = ds.child("longitud").value.toString().toDouble().toString()
                        val imagen = ds.child("imagen").value.toString()
                        val coordinadas = LatLng(lat.toDouble(), lon.toDouble())
                        // A later animation replaces an earlier one, so the camera settles on the
                        // last public entry at zoom 8.
                        mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinadas, 8f))
                        val marcador = MarkerOptions()
                        marcador.position(coordinadas)
                        marcador.icon(BitmapDescriptorFactory.fromResource(R.drawable.iconomapadetail))
                        marcador.title(nom)
                        // The snippet carries the "imagen" value instead of descriptive text.
                        marcador.snippet(imagen)
                        // Listening starts in onMapReady, so mMap is set when snapshots arrive.
                        tmpRealTimeMarkers.add(mMap!!.addMarker(marcador))
                    }
                }
                // The swap happens only after the loop, so realTimeMarkers always holds the
                // markers of the latest finished snapshot.
                realTimeMarkers.clear()
                realTimeMarkers.addAll(tmpRealTimeMarkers)
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }


    override fun onInfoWindowClick(marker: Marker?) {
        val nombre = marker?.title.toString()
        // The title equals the stored "nombre", so the check passes for any public location
        // already seen.
        if (nombre in keyLoc){
            database.child("localizaciones").addListenerForSingleValueEvent(object :ValueEventListener{
                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    for (ds in dataSnapshot.children){

                        // Matching is by name, so several locations sharing a name each open their
                        // own dialog.
                        if(ds.child("nombre").value.toString() == nombre) {
                            val id = ds.child("id").value.toString()
                            val idUser = ds.child("idUser").value.toString()
                            alertDialogNewLocations(id, idUser, ds)
                        }
                    }
                }
                override fun onCancelled(databaseError: DatabaseError) {}
            })
        }
    }

    /**
     * All fields are stored as strings, with "visitada" starting at "no". The entry is written
     * under pendientes/idSave, so saving the same id again overwrites it.
     */
    fun saveLocation(idSave: String, idUser: String, location: DataSnapshot){
        val ubicacionGuardada = HashMap<String, String>()
        ubicacionGuardada["id"] = idSave
        ubicacionGuardada["idUser"] = idUser
        ubicacionGuardada["visitada"] = "no"
        for (campo in listOf("nombre", "descripcion", "latitud", "longitud")) {
            ubicacionGuardada[campo] = location.child(campo).value.toString()
        }
        databaseUser.child("pendientes").child(idSave).setValue(ubicacionGuardada)
    }

    /**
     * The dialog is non-cancelable, so it closes only through one of its two buttons. Only accept
     * writes anything.
     */
    fun alertDialogNewLocations(idSave: String, idUser: String, location: DataSnapshot){
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(getString(R.string.alert_save_location_message))
            .setCancelable(false)
            .setIcon(R.drawable.ic_alert_dialog)
            .setPositiveButton(getString(R.string.alert_dialog_accept)) { dialog, _ ->
                saveLocation(idSave, idUser, location)
                // The toast appears right after setValue is called, without waiting for the write
                // to finish.
                Toast.makeText(context, getString(R.string.toast_saved_location), Toast.LENGTH_SHORT).show()
                dialog.cancel()
            }
            .setNegativeButton(getString(R.string.alert_dialog_cancel)) { dialog, _ -> dialog.cancel() }
        val alert = builder.create()
        alert.setTitle(getString(R.string.alert_save_location_title))
        alert.show()
    }
}
