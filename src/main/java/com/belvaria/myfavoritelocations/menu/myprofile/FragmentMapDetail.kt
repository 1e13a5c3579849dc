/*
 * Shows the signed-in user's saved locations as markers on a Google map and keeps them in step
 * with the database. Once the map is ready, onMapReady starts a value listener on
 * users/<uid>/localizaciones. If a location permission is granted, it then turns on zoom controls,
 * the my-location layer and the custom info window, and moves the camera to the device's last
 * known position. Every database change removes the markers drawn last time and redraws all stored
 * locations. onDestroyView detaches the listener, and mMap must be set before the listener starts
 * because its callback draws on the map.
 */
package com.belvaria.myfavoritelocations.menu.myprofile

import android.Manifest
import android.annotation.SuppressLint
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
import com.belvaria.myfavoritelocations.maps.CustomInfoWindowForGoogleMap

class FragmentMapDetail : Fragment(), OnMapReadyCallback,
    GoogleMap.OnInfoWindowClickListener  {

    lateinit var mMap: GoogleMap
    /**
     * Collects the markers built during one data change; they are copied into realTimeMarkers only
     * after the whole snapshot has been drawn.
     */
    private val tmpRealTimeMarkers: MutableList<Marker> = ArrayList()
    /**
     * Markers currently on the map, removed at the start of the next data change.
     */
    private val realTimeMarkers: MutableList<Marker> = ArrayList()
    /**
     * Kept so onDestroyView can detach the same listener instance that was registered.
     */
    private var locationsListener: ValueEventListener? = null
    lateinit var lastLocation: Location
    lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    var user: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    /**
     * Built when the fragment is constructed from the current user's uid; with no signed-in user
     * the !! throws and the fragment cannot be created.
     */
    var database: DatabaseReference = FirebaseDatabase.getInstance().reference.child("users").child(user?.uid!!)
    var databaseShow: DatabaseReference = FirebaseDatabase.getInstance().reference.child("users")

    @SuppressLint("ResourceType")
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.fragment_map_detail, container, false)

        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)


        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context!!)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops further callbacks once the view is gone, so onDataChange no longer draws on this
        // map.
        locationsListener?.let { databaseShow.child(user?.uid!!).child("localizaciones").removeEventListener(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mapFragment = childFragmentManager.findFragmentById(R.id.mapDetail) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        // Called before the permission check, so saved markers still appear when location access
        // is denied.
        showMapsListLocations()

        if (ActivityCompat.checkSelfPermission(
                context!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                context!!,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without fine or coarse permission, zoom controls, the my-location layer, the info
            // window listener and the custom adapter are never set.
            return
        }

        mMap.uiSettings.isZoomControlsEnabled = true
        mMap.isMyLocationEnabled = true
        fusedLocationProviderClient.lastLocation
                .addOnSuccessListener { location ->
                    if (location != null) {
                        lastLocation = location
                        val currentLocation = LatLng(location.latitude, location.longitude)
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 14f))
                    }
                }

        mMap.setOnInfoWindowClickListener(this)
        mMap.setInfoWindowAdapter(CustomInfoWindowForGoogleMap(context!!))

    }

    fun showMapsListLocations() {

        locationsListener = this.databaseShow.child(user?.uid!!).child("localizaciones")
                .addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // Old markers are removed first, so an edited or deleted location leaves
                        // no stale marker behind.
                        for (marker in realTimeMarkers) {
                            marker.remove()
                        }
                        tmpRealTimeMarkers.clear()

                        for (locationsSnapshot in dataSnapshot.children) {
                            val name = "${locationsSnapshot.child("nombre").value}"
                            val description = "${locationsSnapshot.child("descripcion").value}"
                            val lat = "${locationsSnapshot.child("latitud").value}".toDouble()
                            val lng = "${locationsSnapshot.child("longitud").value}".toDouble()
                            val latLng = LatLng(lat, lng)
                            // Runs once per location, and the last call sets where the camera
                            // ends: with three entries it settles on the third one at zoom 8.
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8F))

                            val markerOptions = MarkerOptions()
                            markerOptions.position(latLng)
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.iconomapadetail))
                            markerOptions.title(name)
                            markerOptions.snippet(description)
                            val marker = mMap.addMarker(markerOptions)

                            tmpRealTimeMarkers.add(marker)

                        }

                        // Swapped in after the loop, so the next change removes exactly the
                        // markers added here.
                        realTimeMarkers.clear()
                        realTimeMarkers.addAll(tmpRealTimeMarkers)
                    }

                    override fun onCancelled(error: DatabaseError) {
                    }
                })
    }

    override fun onInfoWindowClick(marker: Marker) = Unit

}
