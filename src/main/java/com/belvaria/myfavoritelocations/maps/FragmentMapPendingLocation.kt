/*
 * Shows the signed-in user's pending locations, stored under users/<uid>/pendientes in Firebase
 * Realtime Database, as markers on a Google Map and lets the user mark one as visited. Once the
 * map is ready, onMapReady starts a value listener that redraws every marker each time the node
 * changes. Each marker is red when "visitada" is "no" and green otherwise. It is tagged with its
 * child key, so an info-window click can carry that key through a confirmation dialog to an update
 * that writes "visitada" = "si". That write fires the same listener again, which redraws the
 * marker green, and onDestroyView detaches the listener.
 */
package com.belvaria.myfavoritelocations.maps

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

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
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.belvaria.myfavoritelocations.R

class FragmentMapPendingLocation : Fragment(), OnMapReadyCallback,
    GoogleMap.OnInfoWindowClickListener {

    var user: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    /**
     * Both references dereference user with !!, so constructing the fragment throws when nobody is
     * signed in.
     */
    var database: DatabaseReference = FirebaseDatabase.getInstance().reference.child("users").child(user!!.uid)
    /**
     * Points at the same node as database.child("pendientes"); the update path uses this reference
     * and the marker listener uses the other.
     */
    var databasePendientes: DatabaseReference = FirebaseDatabase.getInstance().reference.child("users").child(user!!.uid).child("pendientes")
    /**
     * Set only when the provider returns a non-null location, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var lastLocation: Location
    private var mMap: GoogleMap? = null
    lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    /**
     * Holds the key of the most recently clicked marker, taken from its tag.
     */
    var idLocation = ""
    /**Maps
     * */
    private val realTimeMarkers = ArrayList<Marker>()
    /**
     * A rebuild collects its new markers here and then copies them into realTimeMarkers, so the
     * next rebuild knows which markers to remove.
     */
    private val tmpRealTimeMarkers = ArrayList<Marker>()
    /**
     * Kept so that onDestroyView can detach exactly the listener that showMapsListLocations
     * registered.
     */
    private var pendingListener: ValueEventListener? = null


    override fun onCreateView(
        inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?
    ): View? {
        val view= inflater.inflate(R.layout.fragment_map_detail, container, false)
        // Each map fragment that the lookup finds calls back onMapReady on this fragment; when the
        // lookup returns null, the safe call skips it.
        val detailMap = childFragmentManager.findFragmentById(R.id.mapDetail) as SupportMapFragment?
        detailMap?.getMapAsync(this)

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context!!)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this removal the listener would keep adding markers to a map that belongs to a
        // destroyed view.
        pendingListener?.let { database.child("pendientes").removeEventListener(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)

    }

    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap
        // Listening starts before the permission check, so markers appear even when location
        // permission is missing.
        showMapsListLocations()

        // Returning here with neither permission granted also skips zoom controls, the my-location
        // layer, the info-window click listener and the custom adapter, so tapping an info window
        // then opens no dialog.
        if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        mMap!!.uiSettings.isZoomControlsEnabled = true
        mMap!!.isMyLocationEnabled = true

        // The last known location can be null, for example when no fix is cached; in that case the
        // camera is not moved here.
        fusedLocationProviderClient.lastLocation.addOnSuccessListener { location ->
            if(location != null){
                lastLocation = location
                val currentLatLong = LatLng(location.latitude,location.longitude)
                mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLong,14f))
            }
        }
        mMap!!.setOnInfoWindowClickListener(this)
        mMap!!.setInfoWindowAdapter(CustomInfoWindowForGoogleMap(context!!))
    }

    fun showMapsListLocations() {
        // The listener gets the whole pendientes snapshot once at start and again after every
        // change below it, and each delivery rebuilds all the markers.
        pendingListener = database.child("pendientes").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                for(marker in realTimeMarkers){
                    marker.remove()
                }
                tmpRealTimeMarkers.clear()

                dataSnapshot.let {
                    it.children.forEach{ snapshot ->
                        val nombreLocalizacion = snapshot.child("nombre").value.toString()
                        val descripcion = snapshot.child("descripcion").value.toString()
                        val visitada = snapshot.child("visitada").value.toString()
                        val latitud = snapshot.child("latitud").value.toString().toDouble()
                        val longitud = snapshot.child("longitud").value.toString().toDouble()

                        val latLng =  LatLng(latitud, longitud)
                        // Listening starts in onMapReady, so mMap is set when data arrives. The
                        // camera moves once per location, so the last child decides the final view.
                        mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,14f))
                        val markerOptions = MarkerOptions()

                        markerOptions
                            .position(latLng)

                        // The check is an exact match: "no" gives red, while "si", any other text
                        // or a missing field (read as "null") gives green.
                        if (visitada == "no") {//Red
                            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                        } else {//Green
                            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                        }

                        markerOptions
                            .title(nombreLocalizacion)
                            .snippet(descripcion)
                        // The tag stores the child key that onInfoWindowClick reads back later.
                        tmpRealTimeMarkers.add(mMap!!.addMarker(markerOptions).apply { tag = snapshot.key })
                    }
                }
                realTimeMarkers.clear()
                realTimeMarkers.addAll(tmpRealTimeMarkers)
            }

            // Read errors are ignored, so the markers from the last successful delivery stay on
            // the map.
            override fun onCancelled(error: DatabaseError) {
            }

        })
    }

    //    Map Click "Visited?"
    override fun onInfoWindowClick(marker: Marker?) {
        //Remember the pending entry's key of the clicked marker
        idLocation = marker?.tag.toString()
        // If marker is null, the key becomes the text "null".
        alertDialogNewLocations(idLocation)
    }

    //Asks whether the location should be marked as visited
    fun alertDialogNewLocations(marker: String){
        // Because the dialog is not cancelable, only the Si or No button closes it.
        val alertDialogNewLocationBuilder = AlertDialog.Builder(context!!)

        alertDialogNewLocationBuilder
            .setMessage("¿Deseas marcar esta localización como visitada?")
            .setCancelable(false)
            .setIcon(R.drawable.ic_alert_dialog)
            .setPositiveButton("Si",
                DialogInterface.OnClickListener { dialog, _ ->
                    locationChangeStateSi(marker)
                    dialog.cancel()
                })
            .setNegativeButton("No",
                DialogInterface.OnClickListener{ dialog, _ ->
                    dialog.cancel()
                })
        val alert = alertDialogNewLocationBuilder.create()
        alert.setTitle("¿Visitada?")
        alert.show()
    }

    fun locationChangeStateSi( marker: String ){

        // updateChildren with this one-entry map changes only "visitada" and leaves nombre,
        // descripcion and the coordinates as they are.
        val loc: MutableMap<String, Any> = java.util.HashMap()
        loc["visitada"] = "si"

        // This listener runs once, for this one answer.
        databasePendientes.addListenerForSingleValueEvent( object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                // The update runs once for each child under pendientes and writes the same value
                // every time; when pendientes is empty, nothing is written.
                for(nombre in snapshot.children){
                    if (idLocation == marker){
                        // This write triggers the listener from showMapsListLocations, which
                        // redraws the clicked marker green.
                        databasePendientes.child(marker).updateChildren(loc)
                    }
                }
            }

            // A failed read is ignored, so no update is written and the user sees no message.
            override fun onCancelled(error: DatabaseError) {
            }

        })


    }



}
