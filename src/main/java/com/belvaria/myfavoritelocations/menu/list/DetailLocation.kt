package com.belvaria.myfavoritelocations.menu.list

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.belvaria.myfavoritelocations.R
import com.belvaria.myfavoritelocations.extensions.gone
import com.belvaria.myfavoritelocations.extensions.visible
import com.belvaria.myfavoritelocations.menu.list.viewmodel.ViewModelListLocations

/**
 * Shows one saved location: text fields, photo and a map marker. The signed-in user's own
 * locations also get a public/private toggle, while other users' locations are read-only.
 */
class DetailLocation : AppCompatActivity(), OnMapReadyCallback {

    // var para guardar la latitud y longitud
    var lat = 0.0
    var lon = 0.0
    /**
     * Stays 0 until visibilityLocation registers its persistent listener, then becomes 1 so later
     * calls don't add a second listener.
     */
    var count = 0
    private var visibilityListener: ValueEventListener? = null

    private var mMap: GoogleMap? = null

    /**
     * Each longitude update adds a marker here and none are removed, so repeated updates leave
     * several markers on the map.
     */
    private val tmpRealTimeMarkers = ArrayList<Marker>()

    // viewModel variable
    private val viewModel by lazy { ViewModelProvider(this).get(ViewModelListLocations::class.java) }
    // usuario de la bd
    var user = FirebaseAuth.getInstance().currentUser

    // database de las localizaciones del usuario
    var database = FirebaseDatabase.getInstance().reference.child("users").child(user!!.uid).child("localizaciones")

    // database para actualizar datos
    var databaseUpdate = FirebaseDatabase.getInstance().reference.child("users").child(user!!.uid)

    // database de los usuarios
    var databaseUserId = FirebaseDatabase.getInstance().reference.child("users")

    // var para comprobar si las localizaciones son de un tipo o otro
    var visibleLo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_list_locations)

        supportActionBar?.hide()

        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapCardViewNewLocations) as SupportMapFragment
        mapFragment.getMapAsync(this)

        /*
        *   Se hablita privato locación
         */
        val buttonPrivate = findViewById<ImageView>(R.id.imageLocationPrivateLocation)
        buttonPrivate?.setOnClickListener {
            `private`(it)
        }

        /*
        *   Se habilita publico localización
         */
        val buttonPublic = findViewById<ImageView>(R.id.imageLocationPublicLocation)
        buttonPublic?.setOnClickListener {
            publica(it)
        }

        /*
        *   Se habilita editar localización
         */
        val buttonEdit = findViewById<Button>(R.id.buttonEditLocation)
        buttonEdit?.setOnClickListener {
            editLocation(it)
        }

        /*
        *   Se habilita guardar localización
         */
        val buttonSave = findViewById<Button>(R.id.buttonSaveLocation)
        buttonSave?.setOnClickListener {
            saveLocation(it)
        }

        /*
        *   Se habilita cancelar guardar localización
         */
        val buttonCancelSave = findViewById<Button>(R.id.buttonCancelSaveLocation)
        buttonCancelSave?.setOnClickListener {
            cancelSaveLocation(it)
        }

        /*
        *   Se habilita guardar tú propia localización en listado de visitas
         */
        val buttonSaveUser = findViewById<Button>(R.id.buttonSaveUserLocation)
        buttonSaveUser?.setOnClickListener {
            saveLocationUser(it)
        }

        // obtener el nombre de la localización
        val nombreLocalizacion = this.getStringListLocation()

        // se cargan los datos de la localización mediante el viewModel
        initViewModel(getId(), nombreLocalizacion,getIdLocation())

    }

    override fun onDestroy() {
        super.onDestroy()
        visibilityListener?.let { database.removeEventListener(it) }
    }

    /**
     * Marks the location "privada" = "no". The name match only decides whether a write happens;
     * the write itself goes to the node named by the "idLocation" extra.
     */
    private fun `private`(view: View) {

        val buttonPrivateToPublic = findViewById<ImageView>(R.id.imageLocationPrivateLocation)
        val buttonPublicToPrivate = findViewById<ImageView>(R.id.imageLocationPublicLocation)

        // obtener el nombre de la localización
        val nombreLocalizacion = this.getStringListLocation()

        // se recogen los datos de la ubicación
        database.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {

                for (ds in dataSnapshot.children) {

                    if(ds.child("nombre").getValue(String::class.java) == nombreLocalizacion) {

                        visibleLo = "no"
                        // se crea la información que se va a guardar
                        val mResultLinkedHashMap = HashMap<String, Any>()

                        mResultLinkedHashMap["privada"] = visibleLo
                        database.child(getIdLocation().toString()).updateChildren(mResultLinkedHashMap)
                        // The icons swap as soon as the write is issued. updateChildren is
                        // asynchronous and its result is not checked.
                        buttonPrivateToPublic.visibility = View.GONE
                        buttonPublicToPrivate.visibility = View.VISIBLE

                        break
                    }


                }

            }
            // Read errors are ignored, so the icons stay as they were.
            override fun onCancelled(databaseError: DatabaseError) {}
        })

    }

    /**
     * Mirror of `private`, writing "si". Here the public-icon view is the one hidden.
     */
    private fun publica(view: View) {

        val buttonPrivateToPublic = findViewById<ImageView>(R.id.imageLocationPublicLocation)
        val buttonPublicToPrivate = findViewById<ImageView>(R.id.imageLocationPrivateLocation)

        // obtener el nombre de la localización
        val nombreLocalizacion = this.getStringListLocation()

        // se recogen los datos de la ubicación
        database.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {

                for (ds in dataSnapshot.children) {

                    if(ds.child("nombre").getValue(String::class.java) == nombreLocalizacion) {

                        visibleLo = "si"
                        // se crea la información que se va a guardar
                        val mResultLinkedHashMap = HashMap<String, Any>()

                        mResultLinkedHashMap["privada"] = visibleLo
                        database.child(getIdLocation().toString()).updateChildren(mResultLinkedHashMap)
                        buttonPrivateToPublic.visibility = View.GONE
                        buttonPublicToPrivate.visibility = View.VISIBLE

                        break
                    }


                }

            }
            override fun onCancelled(databaseError: DatabaseError) {}
        })

    }

    fun visibilityLocation(nombreLocalizacion: String?) {

        // el listener de visibilidad solo se registra una vez
        if(count == 0) {

            count++

            // se recogen los datos de la ubicación
            visibilityListener = database.addValueEventListener(object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    for (ds in dataSnapshot.children) {

                        if(ds.child("nombre").getValue(String::class.java) == nombreLocalizacion) {

                            val visible = ds.child("privada")

                            // Only the exact string "si" shows the private icon. Any other value,
                            // including a missing child (read as "null"), takes the else branch.
                            when (visible.value.toString()) {

                                "si" -> {
                                    findViewById<ImageView>(R.id.imageLocationPrivateLocation).visibility = View.VISIBLE
                                    findViewById<TextView>(R.id.textViewDetailLocationPublic).visibility = View.GONE
                                    findViewById<TextView>(R.id.textViewDetailLocationPrivate).visibility = View.VISIBLE
                                }

                                else -> {
                                    findViewById<ImageView>(R.id.imageLocationPublicLocation).visibility = View.VISIBLE
                                    findViewById<TextView>(R.id.textViewDetailLocationPrivate).visibility = View.GONE
                                    findViewById<TextView>(R.id.textViewDetailLocationPublic).visibility = View.VISIBLE
                                }
                            }

                            break
                        }


                    }

                }
                override fun onCancelled(databaseError: DatabaseError) {}
            })
        }
    }

    /**
     * Returns "" when the intent has no extras, and null when the extras lack the key.
     */
    private fun getId(): String? {
        return if (intent.extras != null) {intent.extras!!.getString("id")} else {""}
    }

    private fun getIdLocation(): String? {
        return if (intent.extras != null) {intent.extras!!.getString("idLocation")} else {""}
    }

    private fun getStringListLocation(): String? {
        return if (intent.extras != null) {intent.extras!!.getString("name")} else {""}
    }

    /**
     * The owner branch needs the id to equal the signed-in uid and be at least 21 characters. An
     * empty or missing id fails the equality first, so the length is never read on null.
     */
    fun initViewModel(uid: String?, nombreLocalizacion: String?, idLocalizacion: String?) {

        // localización propia del usuario
        if (uid == user?.uid && uid?.length!! >= 21) {

            // se cargan los datos de la localización del usuario
            initViewModelUser(uid, nombreLocalizacion, idLocalizacion)

            // habilitar la visibilidad de la localización
            visibilityLocation(nombreLocalizacion)

            // Returning here keeps the edit button visible for the owner; the read-only path below
            // hides it.
            return
        }

        // se le asignan los datos recibidos al título
        findViewById<TextView>(R.id.textViewTittleDetailListLocation).text = nombreLocalizacion

        // se crea un observer para el pais
        viewModel.getCountry(uid, nombreLocalizacion, idLocalizacion).observe(this, Observer {

            // The remaining observers fill the same views as in initViewModelUser, just without
            // the visibility toggle.
            findViewById<TextView>(R.id.textViewCountryDetailListLocation).text = it

        })

        // se crea un observer para la ciudad
        viewModel.getCity(uid, nombreLocalizacion, idLocalizacion).observe(this, Observer {

            findViewById<TextView>(R.id.textViewCitydetailListLocation).text = it

        })

        // se crea un observer para la descripción
        viewModel.getDescription(uid, nombreLocalizacion, idLocalizacion).observe(this, Observer {

            findViewById<TextView>(R.id.textViewDescriptionDetailListLocation).text = it

        })

        // se crea un observer para la fecha
        viewModel.getDate(uid, nombreLocalizacion, idLocalizacion).observe(this, Observer {

            findViewById<TextView>(R.id.textViewDateDetailListLocation).text = it

        })

        // se crea un observer para la foto
        viewModel.getPhoto(uid, nombreLocalizacion, idLocalizacion).observe(this, Observer {

            // se carga la foto recibida
            findViewById<ImageView>(R.id.imageViewDetailListLocation).setImageURI(Uri.parse(it))

            // The spinner is hidden as soon as the URL arrives, before Glide has finished loading.
            findViewById<ProgressBar>(R.id.progressBarImageDetailListLocation).visibility = View.GONE

            // If the load fails, Glide shows the fallback drawable. The request uses the
            // application context, so it is not bound to this activity's lifecycle.
            Glide.with(applicationContext)
                    .load(it)
                    .error(R.drawable.ic_no_image_detail_location_300)
                    .into(findViewById<ImageView>(R.id.imageViewDetailListLocation))

            findViewById<ImageView>(R.id.imageViewDetailListLocation).visibility = View.VISIBLE

        })

        // se crea un observer para la latitud
        viewModel.getLatitud(uid, nombreLocalizacion, idLocalizacion).observe(this, Observer {

            // se cargan los datos de latitud
            findViewById<TextView>(R.id.textViewLatitudDetailListLocation).text = it
            this.lat = it.toDouble()

        })

        // se crea un observer para la longitud
        viewModel.getLongitud(uid, nombreLocalizacion, idLocalizacion).observe(this, Observer {

            // se cargan los datos de longitud
            findViewById<TextView>(R.id.textViewLongitudDetailListLocation).text = it
            // Only longitude triggers the map update. The marker uses whatever lat holds now,
            // which is 0.0 until a latitude has arrived, e.g. (0.0, 2.17).
            this.lon = it.toDouble()

            // se cargan las coordenadas en el mapa
            showCoordinatesMap(nombreLocalizacion)

        })

        // al obtener los datos desaparece el botón de editar
        findViewById<Button>(R.id.buttonEditLocation).gone()

    }

    /**
     * Same bindings as initViewModel for the owner, minus hiding the edit button.
     */
    fun initViewModelUser(uid: String?, nombreLocalizacion: String?, idLocalizacion: String?) {

        // se le asignan los datos recibidos al título
        findViewById<TextView>(R.id.textViewTittleDetailListLocation).text = nombreLocalizacion

        // se crea un observer para el pais
        viewModel.getCountry(uid, nombreLocalizacion, idLocalizacion).observe(this, Observer {

            findViewById<TextView>(R.id.textViewCountryDetailListLocation).text = it

        })

        // se crea un observer para la ciudad
        viewModel.getCity(uid, nombreLocalizacion, idLocalizacion).observe(this, Observer {

            findViewById<TextView>(R.id.textViewCitydetailListLocation).text = it

        })

        // se crea un observer para la descripción
        viewModel.getDescription(uid, nombreLocalizacion, idLocalizacion).observe(this, Observer {

            findViewById<TextView>(R.id.textViewDescriptionDetailListLocation).text = it

        })

        // se crea un observer para la fecha
        viewModel.getDate(uid, nombreLocalizacion, idLocalizacion).observe(this, Observer {

            findViewById<TextView>(R.id.textViewDateDetailListLocation).text = it

        })

        // se crea un observer para la foto
        viewModel.getPhoto(uid, nombreLocalizacion, idLocalizacion).observe(this, Observer {

            // se carga la foto recibida
            findViewById<ImageView>(R.id.imageViewDetailListLocation).setImageURI(Uri.parse(it))

            findViewById<ProgressBar>(R.id.progressBarImageDetailListLocation).visibility = View.GONE

            Glide.with(applicationContext)
                    .load(it)
                    .error(R.drawable.ic_no_image_detail_location_300)
                    .into(findViewById<ImageView>(R.id.imageViewDetailListLocation))

            findViewById<ImageView>(R.id.imageViewDetailListLocation).visibility = View.VISIBLE

        })

        // se crea un observer para la latitud
        viewModel.getLatitud(uid, nombreLocalizacion, idLocalizacion).observe(this, Observer {

            // se cargan los datos de latitud
            findViewById<TextView>(R.id.textViewLatitudDetailListLocation).text = it
            this.lat = it.toDouble()

        })

        // se crea un observer para la longitud
        viewModel.getLongitud(uid, nombreLocalizacion, idLocalizacion).observe(this, Observer {

            // se cargan los datos de longitud
            findViewById<TextView>(R.id.textViewLongitudDetailListLocation).text = it
            this.lon = it.toDouble()

            // se cargan las coordenadas en el mapa
            showCoordinatesMap(nombreLocalizacion)

        })
    }

    override fun onMapReady(googleMap: GoogleMap?) {

        // The map is kept even without location permission, so markers can still be drawn.
        if (googleMap != null) {
            mMap = googleMap
        }
        // Coordinates that arrived before the map are drawn now.
        if (findViewById<TextView>(R.id.textViewLongitudDetailListLocation).text.isNotEmpty()) {
            showCoordinatesMap(getStringListLocation())
        }

        // The my-location layer needs fine or coarse location permission. With neither, this
        // returns early and zoom controls stay off too.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {

            return
        }

        mMap!!.isMyLocationEnabled = true

        mMap!!.uiSettings.isZoomControlsEnabled = true
    }

    private fun showCoordinatesMap(nombreLocalizacion: String?) {
        // Until onMapReady stores the map, it draws the marker itself once it runs.
        if (mMap == null) return

        // se crea la ubicación mediante las coordenadas de latitud y longitud
        val latLng = LatLng(this.lat, this.lon)

        // se crea la vista de cámara para establecer el zoom
        val cameraPosition = CameraUpdateFactory.newLatLngZoom(latLng, 12f)

        // se pone el marcador en la posción establecida y se añade un titulo
        val markerOptions = MarkerOptions()

        markerOptions.position(latLng)

        // icono marcador de localización
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.iconomapadetail))
        markerOptions.title(nombreLocalizacion)

        this.tmpRealTimeMarkers.add(mMap!!.addMarker(markerOptions))

        // se aplica el zoom
        mMap!!.animateCamera(cameraPosition)

    }

    /**
     * Switches into edit mode: description becomes an EditText, and only Save/Cancel are shown.
     */
    fun editLocation(view: View) {

        // editar localización
        findViewById<EditText>(R.id.editTextDescriptionLocation).visible()
        findViewById<TextView>(R.id.textViewDescriptionDetailListLocation).gone()
        findViewById<Button>(R.id.buttonEditLocation).gone()
        findViewById<Button>(R.id.buttonSaveLocation).visible()
        findViewById<Button>(R.id.buttonCancelSaveLocation).visible()
        findViewById<Button>(R.id.buttonSaveUserLocation).gone()

    }

    /**
     * updateChildren replaces only "descripcion"; the other fields of the location node are kept.
     */
    fun saveLocation(view: View) {

        // se obtiene la id de la localización
        val id = getIdLocation()

        // objeto a guardar
        val map = HashMap<String, Any>()

        // obtención de los datos
        map["descripcion"] = findViewById<EditText>(R.id.editTextDescriptionLocation).text.toString()

        // actualización de los datos
        databaseUpdate
                .child("localizaciones")
                .child(id.toString())
                .updateChildren(map)

        // no editar localización
        findViewById<EditText>(R.id.editTextDescriptionLocation).gone()
        findViewById<TextView>(R.id.textViewDescriptionDetailListLocation).visible()
        // The UI leaves edit mode without waiting for the write to complete.
        findViewById<Button>(R.id.buttonEditLocation).visible()
        findViewById<Button>(R.id.buttonSaveLocation).gone()
        findViewById<Button>(R.id.buttonCancelSaveLocation).gone()
        // The save-for-later button stays hidden after editing, just as when entering edit mode.
        findViewById<Button>(R.id.buttonSaveUserLocation).gone()

    }

    /**
     * Leaves edit mode without writing. Text typed into the EditText is kept but not shown.
     */
    fun cancelSaveLocation(view: View) {

        // no editar localización
        findViewById<EditText>(R.id.editTextDescriptionLocation).gone()
        findViewById<TextView>(R.id.textViewDescriptionDetailListLocation).visible()
        findViewById<Button>(R.id.buttonEditLocation).visible()
        findViewById<Button>(R.id.buttonSaveLocation).gone()
        findViewById<Button>(R.id.buttonCancelSaveLocation).gone()
        findViewById<Button>(R.id.buttonSaveUserLocation).gone()

    }
    /*
   *   * Se guarda una ubicación de otro u con la id del ususario en el listado de pendientes de ver
    */
    fun saveLocationUser(view: View) {

        // se crea un hashmap con los datos necesarios
        val mResultLinkedHashMap = HashMap<String, String>()

        // obtener datos y guardarlos
        val id = getIdLocation()

        // A null id becomes the string "null" through toString.
        mResultLinkedHashMap["id"] = id.toString()
        mResultLinkedHashMap["idUser"] = getId().toString()
        mResultLinkedHashMap["nombre"] = getStringListLocation().toString()
        mResultLinkedHashMap["descripcion"] = findViewById<TextView>(R.id.textViewDescriptionDetailListLocation).text.toString()
        mResultLinkedHashMap["latitud"] = lat.toString()
        mResultLinkedHashMap["longitud"] = lon.toString()
        // setValue replaces the whole node, so saving an already visited location again resets
        // "visitada" to "no".
        mResultLinkedHashMap["visitada"] = "no"

        // creación de hijo en la bd en pendientes
        databaseUpdate
                .child("pendientes")
                .child(id.toString())
                .setValue(mResultLinkedHashMap)

        // ocultar el botón una vez se ha guardado la ubicación

        findViewById<Button>(R.id.buttonSaveUserLocation).gone()

    }
}
