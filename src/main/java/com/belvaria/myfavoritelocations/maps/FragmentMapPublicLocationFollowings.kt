/*
 * Shows on a Google map the non-private locations of every user the signed-in user follows, read
 * from Firebase Realtime Database. The map arrives asynchronously, and onMapReady then attaches
 * one persistent listener on the user's "seguidos" node. Each change to that node rebuilds the
 * markers from a one-time read of each followed user's "localizaciones". The listener is kept in
 * followsListener, so a second map callback does not register it again and onDestroyView can
 * detach it.
 */
package com.belvaria.myfavoritelocations.maps

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener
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

class FragmentMapPublicLocationFollowings : Fragment(), OnMapReadyCallback, OnInfoWindowClickListener {

    private var mMap: GoogleMap? = null
    lateinit var lastLocation: Location
    lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    var user: FirebaseUser? = null
    var databaseUser: DatabaseReference
    var database: DatabaseReference

    /**
     * Overwritten for each public location drawn, so after a load these hold the owner, id and
     * name of the last marker added.
     */
    private var idLocalizacion: String? = null
    private var nombreUbi: String? = null
    private var idUser: String? = null

    /**
     * Markers from the current load are gathered here and copied into realTimeMarkers, the list
     * that is removed from the map on the next change.
     */
    private val tmpRealTimeMarkers = ArrayList<Marker>()
    private val realTimeMarkers = ArrayList<Marker>()
    /**
     * Non-null while the "seguidos" listener is attached; onMapReady checks it before registering.
     */
    private var followsListener: ValueEventListener? = null

    /**
     * Both references depend on the current uid, so a user must already be signed in when the
     * fragment is constructed; otherwise the !! on the uid throws.
     */
    init {
        user = FirebaseAuth.getInstance().currentUser
        databaseUser = FirebaseDatabase.getInstance().reference.child("users").child(user?.uid!!)
        database = FirebaseDatabase.getInstance().reference.child("users")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_map, container, false)

        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context!!)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The map is requested here as well as in onCreateView, so onMapReady can run twice; its
        // null check on followsListener keeps a single data listener.
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the persistent listener so it stops adding markers once the view is gone;
        // resetting the field lets a recreated view attach it again.
        followsListener?.let { databaseUser.child("seguidos").removeEventListener(it) }
        followsListener = null
    }


    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap

        //Cargar localizaciones publicas de los usuarios que sigues
        if (followsListener == null) showMapPublicsLocationsUsers()

        // Marker loading has already started above. If neither fine nor coarse location permission
        // is granted, the method returns here and leaves zoom controls, the my-location layer and
        // the info window handlers unset.
        if (ActivityCompat.checkSelfPermission(
                context!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                context!!,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        mMap!!.uiSettings.isZoomControlsEnabled = true

        mMap?.isMyLocationEnabled = true

        mMap?.setOnInfoWindowClickListener(this)

        /*permite insertar una ventana informativa personalizada*/
        mMap?.setInfoWindowAdapter(CustomInfoWindowForGoogleMap(context!!))
    }

    /**
     * Nos permite mostrar todas las localizaciones publicas de los usuarios que sigues
     */
    fun showMapPublicsLocationsUsers() {
        // Fires once with the current data and again on every change to the followed list.
        followsListener = databaseUser.child("seguidos").addValueEventListener(object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Clears the previous result first, so that markers of users who are no longer
                // followed disappear.
                for (marker in realTimeMarkers) {
                    marker.remove()
                }
                realTimeMarkers.clear()
                tmpRealTimeMarkers.clear()
                for (us in dataSnapshot.children){

                    // Each followed entry must hold the followed user's uid under "id"; that uid
                    // selects users/<uid>/localizaciones below.
                    val id:String = us.child("id").value.toString()



                    database.child(id).child("localizaciones")
                        .addListenerForSingleValueEvent(object: ValueEventListener {
                        override fun onDataChange(dataSnapshot:DataSnapshot) {
                            for (l in dataSnapshot.children) {
                                // Only a location whose "privada" value reads exactly "no" is
                                // shown; any other value, or a missing field, hides it.
                                if(l.child("privada").value.toString() == "no") {

                                    idUser = id
                                    idLocalizacion = l.child("id").value.toString()
                                    nombreUbi = l.child("nombre").value.toString()

                                    // The stored values must have a string form that parses as a
                                    // Double, for example "40.4" becomes 40.4.
                                    val lat = l.child("latitud").value.toString().toDouble()
                                    val lng = l.child("longitud").value.toString().toDouble()
                                    val imagen = l.child("imagen").value.toString()

                                    val localizacion = LatLng(lat, lng)
                                    // The camera moves for every location, so it ends centred at
                                    // zoom 8 on whichever location is processed last.
                                    mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(localizacion, 8f))

                                    val markerOptions =  MarkerOptions().position(localizacion)
                                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.iconomapadetail))
                                    markerOptions.title(nombreUbi)
                                    // The snippet carries the location's "imagen" value rather
                                    // than descriptive text; the custom info window adapter set in
                                    // onMapReady receives it with the marker.
                                    markerOptions.snippet(imagen)

                                    tmpRealTimeMarkers.add(mMap!!.addMarker(markerOptions))
                                }
                            }

                            // Runs once per followed user's read, after all of that user's
                            // locations have been checked.
                            realTimeMarkers.addAll(tmpRealTimeMarkers)
                        }

                        override fun onCancelled(error: DatabaseError) {
                        }
                    })
                }
            }
            override fun onCancelled(databaseError: DatabaseError) {

            }

        })
    }

    override fun onInfoWindowClick(marker: Marker?) {

    }


}
