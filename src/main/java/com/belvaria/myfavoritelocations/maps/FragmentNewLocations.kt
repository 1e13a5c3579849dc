/*
 * Lets a signed-in user record a new location: a form for name, description, city and country, a
 * map centred on the device's last known position, a public/private toggle and an optional photo
 * from the camera or gallery. The save button first checks the GPS and network providers. As a
 * side effect, that check fetches the last location into the latitude and longitude texts. A
 * confirmation dialog then writes one record under the user's node in the Realtime Database and
 * swaps to FragmentHomeUser. Photos are compressed and uploaded to Firebase Storage separately
 * from saving, and the shared fields imageUri and savedLocationKey let whichever finishes second
 * link the download URL to the record.
 */
package com.belvaria.myfavoritelocations.maps

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.belvaria.myfavoritelocations.R
import com.belvaria.myfavoritelocations.extensions.gone
import com.belvaria.myfavoritelocations.extensions.visible
import com.belvaria.myfavoritelocations.menu.myprofile.FragmentHomeUser
import com.belvaria.myfavoritelocations.menu.myprofile.viewmodel.ViewModelMyProfile
import kotlinx.android.synthetic.main.fragment_new_locations.view.*

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.HashMap

class FragmentNewLocations : Fragment(), OnMapReadyCallback {
    /**
     * Download URL of the latest successful photo upload; stays null until one completes.
     */
    protected var imageUri: Uri? = null
    var mContext: Context? = null
    lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    private var mMap: GoogleMap? = null
    lateinit var lastLocation: Location
    lateinit var buttonSaveNewLocations: Button
    var nameNewLocation: String = ""
    var descriptionNewLocation: String = ""
    var cityNewLocation: String = ""
    var countryNewLocation: String = ""
    var user: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    /**
     * Resolved once, when the fragment is constructed, so records go to
     * users/{uid}/localizaciones; the !! on uid makes construction throw if no user is signed in.
     */
    var database: DatabaseReference =
        FirebaseDatabase.getInstance().reference.child("users").child(user?.uid!!)
            .child("localizaciones")
    var databaseLocalizaciones: DatabaseReference =
        FirebaseDatabase.getInstance().reference.child("localizaciones")
    var mStorage: StorageReference = FirebaseStorage.getInstance().reference
    lateinit var imageurl: String
    var foto: String = ""
    var alias: String = ""
    var idd: String = ""
    /**
     * Created on first access and scoped to this fragment, not to the activity.
     */
    private val viewModel: ViewModelMyProfile by lazy {
        ViewModelProvider(this)[ViewModelMyProfile::class.java]
    }
    var visibilityLocationPrivate: String = ""
    /**
     * MediaStore entry the camera writes into; onActivityResult also uses it to delete that entry
     * when the capture is cancelled.
     */
    private var cameraImageUri: Uri? = null
    /**
     * Push key of the saved record; null until the save, which tells the upload listeners there is
     * no record to patch yet.
     */
    private var savedLocationKey: String? = null
    private var values: ContentValues? = null
    private val PICK_CAMERA = 1
    private val GALLERY_INTENT = 1
    private val REQUEST_IMAGE_CAPTURE = 1
    private val PICK_GALERY = 2
    private val RESULT_PERMISSION = 1


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_new_locations, container, false)
        // Must be set before onMapReady and isGPSProvider run, because both read this lateinit
        // client.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(
            requireContext()
        )
        buttonSaveNewLocations = view.findViewById(R.id.buttonSaveNewLocation)

        view.imageViewPrivateLocation.setOnClickListener {
            onClickBtnPrivateLocation()
        }
        view.imageViewPublicLocation.setOnClickListener {
            onClickBtnPublicLocation()
        }
        view.imageViewNewLocation.setOnClickListener {
            openDialogPhoto()
        }
        // Starts the profile observers that copy the photo and alias into fields later stored with
        // each record.
        getPhotoAndAlias()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The map is a child fragment in the layout, so it is looked up in childFragmentManager;
        // if it isn't found, the ?. call skips getMapAsync and onMapReady never runs.
        var mapFragment = childFragmentManager.findFragmentById(R.id.mapCardViewNewLocations)
                as SupportMapFragment?
        mapFragment?.getMapAsync(this)
        // initView runs here rather than in onCreateView because dateNewLocations reads
        // requireView(), which only works once onCreateView has returned the view.
        initView(view)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Without either location permission the map is left unchanged: no zoom controls, no
        // my-location layer and no camera move. Nothing in this method requests the permissions.
        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION

            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        mMap?.uiSettings?.isZoomControlsEnabled = true
        mMap?.isMyLocationEnabled = true

        //se recupera latitud y longitud
        fusedLocationProviderClient.lastLocation.addOnSuccessListener { location ->
            if (location != null) {
                // A null last location leaves the camera at its default position; otherwise it
                // animates to the position at zoom level 14.
                lastLocation = location
                val currentLatLng = LatLng(location.latitude, location.longitude)
                mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 14f))
            }
        }
    }

    /**
     * se inicializa
     */
    private fun initView(view: View) {
        dateNewLocations()
        buttonSaveNewLocation(view)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /**
     * Mostrar el AppBar con el título de nueva localización
     */
    override fun onStart() {
        super.onStart()
        // The cast throws ClassCastException if the host activity is not an AppCompatActivity;
        // onDestroy hides this same bar again.
        val actionBar = (context as AppCompatActivity).supportActionBar
        actionBar?.show()
        (context as AppCompatActivity).supportActionBar?.title =
            getString(R.string.title_new_location)
    }

    override fun onDestroy() {
        super.onDestroy()
        val actionBar = (context as AppCompatActivity).supportActionBar
        actionBar?.hide()
    }

    /**
     * Control de botón de visibilidad privada de una localización
     */
    fun onClickBtnPrivateLocation() {
        // Which icon is visible encodes the choice. newLocationDataFirebase stores privada as "si"
        // only while imageViewPrivateLocation is visible, so after this method the record gets
        // "no".
        requireView().imageViewPrivateLocation?.gone()
        requireView().textViewPrivateNewLocation?.gone()
        requireView().imageViewPublicLocation?.visible()
        requireView().textViewPublicNewLocation?.visible()
    }

    /**
     * Control de botón de visibilidad pública de una localización
     */
    fun onClickBtnPublicLocation() {
        // Reverse of onClickBtnPrivateLocation; afterwards the private icon is visible and a saved
        // record gets "si".
        requireView().imageViewPrivateLocation?.visible()
        requireView().textViewPrivateNewLocation?.visible()
        requireView().imageViewPublicLocation?.gone()
        requireView().textViewPublicNewLocation?.gone()
    }

    /**
     * Capturar datos de vista al guardar una localización
     */
    private fun buttonSaveNewLocation(root: View) {
        buttonSaveNewLocations.setOnClickListener {
            // isGPSProvider runs first and also starts an asynchronous last-location fetch that
            // fills the coordinate texts; the save continues only if both checks return true.
            if (isGPSProvider(requireContext()) && isNetworkProvider(requireContext())) {
                saveNewLocations(root)
            } else {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.toast_activate_gps),
                    Toast.LENGTH_SHORT
                ).show()
            }

        }
    }

    /**
     * Guardar una Nueva localización
     */
    fun saveNewLocations(root: View) {
        // Fields are re-read at click time. isNotEmpty accepts whitespace, so a name of two spaces
        // passes the check below.
        nameNewLocation = requireView().editTextNameNewLocation.text.toString()
        descriptionNewLocation = requireView().editTextDescripcionNewLocation.text.toString()
        cityNewLocation = requireView().editTextCityNewLocation.text.toString()
        countryNewLocation = requireView().editTextCountryNewLocation.text.toString()
        if (nameNewLocation.isNotEmpty() && descriptionNewLocation.isNotEmpty() && cityNewLocation.isNotEmpty() && countryNewLocation.isNotEmpty()) {
            // Passing the check only opens the confirmation dialog; nothing is written until its
            // positive button is pressed.
            alertDialogNewLocations()
        } else {
            Toast.makeText(
                requireContext(),
                getString(R.string.toast_required_fields),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Cargar Fecha Actual al crear una localización
     */
    fun dateNewLocations() {
        val calendario: Calendar = Calendar.getInstance()
        val n_dia_mes: Int = calendario.get(Calendar.DAY_OF_MONTH)
        // Calendar.MONTH is zero-based, hence +1. Only the day gets a leading zero, so day 5 of
        // the third month yields year-3-05, while day 12 of month 11 yields year-11-12.
        val n_mes: Int = calendario.get(Calendar.MONTH) + 1
        val n_ano: Int = calendario.get(Calendar.YEAR)
        val dia_mes: String = n_dia_mes.toString()
        val mes: String = n_mes.toString()
        val ano: String = n_ano.toString()
        if (n_dia_mes <= 9) {
            requireView().textDateNewLocation.text = "$ano-$mes-0$dia_mes"
        } else {
            requireView().textDateNewLocation.text = "$ano-$mes-$dia_mes"
        }
    }

    /**
     * Mostrar alertDialog al elegir guardar una nueva localización
     */
    fun alertDialogNewLocations() {

        // Not cancellable, so back presses and outside taps don't close it; only its two buttons
        // do.
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(getString(R.string.alert_dialog_message_save))
            .setCancelable(false)
            .setIcon(R.drawable.ic_alert_dialog)
            .setPositiveButton(getString(R.string.alert_dialog_accept)) { dialog, _ ->
                newLocationDataFirebase()
                dialog.cancel()
            }
            .setNegativeButton(getString(R.string.alert_dialog_cancel)) { dialog, _ ->
                dialog.cancel()
            }
        val alert = builder.create()
        alert.setTitle(getString(R.string.title_new_location))
        alert.show()
    }

    /**
     * Guardando localizaciones en Firebase
     */
    private fun newLocationDataFirebase() {
        val data = HashMap<String, Any>()
        // push().key creates a unique key locally without writing anything; the same key is used
        // both as the child name and as the stored id.
        val keyGeneratorFirebase = database.push().key
        visibilityLocationPrivate =
            if (requireView().imageViewPrivateLocation?.visibility == View.VISIBLE) {
                "si"
            } else {
                "no"
            }
        // The coordinate texts are filled only by the fetch that isGPSProvider starts. If that
        // fetch never succeeded, for example with no permission or no last location, they stay
        // empty and the permission toast replaces the save.
        if (requireView().textLatitudNewLocation?.text?.isNotEmpty()!! && requireView().textLongitudNewLocation?.text?.isNotEmpty()!!) {
            data["id"] = keyGeneratorFirebase.toString()
            data["nombre"] = requireView().editTextNameNewLocation?.text.toString()
            data["descripcion"] = requireView().editTextDescripcionNewLocation?.text.toString()
            data["pais"] = requireView().editTextCountryNewLocation?.text.toString()
            data["ciudad"] = requireView().editTextCityNewLocation?.text.toString()
            data["fecha"] = requireView().textDateNewLocation.text
            data["latitud"] = requireView().textLatitudNewLocation.text
            data["longitud"] = requireView().textLongitudNewLocation.text
            // imageUri is assigned only when an upload and its download URL both succeed. Until
            // then, toString() on the null Uri stores the text "null", and an upload that ends
            // later writes its URL into the saved record.
            data["imagen"] = imageUri.toString()
            data["privada"] = visibilityLocationPrivate
            // foto and alias hold whatever the view model last emitted, or empty strings if it has
            // emitted nothing yet.
            data["foto"] = foto
            data["alias"] = alias
            data["idUser"] = user?.uid!!
            // setValue is not awaited; the screen switches right after, whether or not the write
            // later succeeds.
            database.child(keyGeneratorFirebase.toString()).setValue(data)
            // Kept so that an upload finishing after the save can write its URL into this record's
            // imagen child.
            savedLocationKey = keyGeneratorFirebase.toString()
            changeFragmentSaveNewLocation()
        } else {
            Toast.makeText(
                requireActivity(),
                getString(R.string.toast_enable_permission_gps),
                Toast.LENGTH_LONG
            ).show()
        }

    }

    /**
     * Obtener foto de perfíl y alias del usuario actual
     */
    fun getPhotoAndAlias() {
        // Both observers follow the view lifecycle and stop with the view; each emission
        // overwrites the field that the next save reads.
        viewModel.photo.observe(viewLifecycleOwner) {
            foto = it
        }
        viewModel.aliasUser.observe(viewLifecycleOwner) {
            alias = it
        }
    }

    fun openPhotoToCamera() { //abrir camara
        values = ContentValues()
        values!!.put(MediaStore.Images.Media.TITLE, "MyPicture")
        // The description embeds the capture time in epoch milliseconds.
        values!!.put(
            MediaStore.Images.Media.DESCRIPTION,
            "Photo taken on " + System.currentTimeMillis()
        )
        // This creates an empty MediaStore entry. The camera writes into it through EXTRA_OUTPUT,
        // and processPhotoToCamera reads it back through cameraImageUri.
        cameraImageUri = requireActivity().contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
        )
        //camera intent
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
        // The outcome returns to onActivityResult with the PICK_CAMERA code.
        startActivityForResult(cameraIntent, PICK_CAMERA)
    }

    /**
     * Returns the DATA column of the first row for the URI, or null when the fragment has no
     * activity. On an empty cursor getString throws, and processPhotoToCamera catches that.
     */
    fun getRealPathFromURI(contentUri: Uri?): String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = activity?.managedQuery(contentUri, proj, null, null, null)
        val column_index = cursor?.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor?.moveToFirst()
        return cursor?.getString(column_index!!)
    }

    fun openPhotoToGalery() {
        //GALERIA
        val galleryIntent = Intent(Intent.ACTION_PICK)
        // ACTION_PICK over the external image collection; the chosen item's content URI comes back
        // as the result Intent's data.
        galleryIntent.setDataAndType(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            "vnd.android.cursor.dir/image"
        )
        startActivityForResult(galleryIntent, PICK_GALERY)

    }

    private fun openDialogPhoto() {
        val inflater = LayoutInflater.from(requireContext())
        val optionSettingsLocation = inflater.inflate(R.layout.custom_alertdialog, null)
        // Despite its name, builder is the created dialog itself; each button launches its picker
        // and then dismisses it.
        val builder = AlertDialog.Builder(requireContext()).create()
        val buttonCamera = optionSettingsLocation.findViewById<Button>(R.id.buttonCamara)
        val buttonGalery = optionSettingsLocation.findViewById<Button>(R.id.buttonGalery)
        buttonCamera.setOnClickListener {
            openPhotoToCamera()
            builder.dismiss()
        }
        buttonGalery.setOnClickListener {
            openPhotoToGalery()
            builder.dismiss()
        }
        builder.setView(optionSettingsLocation)
        builder.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Dispatch uses the request code, 2 for a gallery pick and 1 for a camera capture. A
        // cancelled capture drops the empty entry made for it.
        if (requestCode == PICK_GALERY) {
            // The gallery branch ignores resultCode; a null data Intent makes processPhotoToGalery
            // do nothing.
            processPhotoToGalery(data)
        } else if (requestCode == PICK_CAMERA && resultCode == Activity.RESULT_OK) {
            processPhotoToCamera()
        } else if (requestCode == PICK_CAMERA) {
            cameraImageUri?.let { requireActivity().contentResolver.delete(it, null, null) }
        }
    }


    private fun processPhotoToCamera() {
        val baos = ByteArrayOutputStream()
        var bitmap: Bitmap? = null

        // Any failure while decoding the bitmap or resolving its path returns before the upload,
        // leaving imageUri unchanged.
        try {
            bitmap = MediaStore.Images.Media.getBitmap(
                activity?.contentResolver,
                cameraImageUri
            )
            requireView().imageViewNewLocation.setImageBitmap(bitmap)
            // The resolved file path becomes the Storage object name under
            // fotolocalizaciones/{uid}/foto; toString turns a null path into the text "null".
            imageurl = getRealPathFromURI(cameraImageUri).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // JPEG quality 20 on the 0–100 scale shrinks the upload; the preview above still shows the
        // uncompressed bitmap.
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 20, baos)

        val data = baos.toByteArray() //bytes de la imagen comprimida
        val filePath: StorageReference =
            mStorage.child("fotolocalizaciones").child(user!!.uid).child("foto")
                .child(imageurl) //obtenemos el direccionamiento a firebase
        val uploadTask = filePath.putBytes(data)
        // Rethrowing a failed upload's exception fails the chained task. One complete listener
        // therefore handles errors from both the upload and the URL lookup; on success, the chain
        // goes on to fetch the download URL.
        uploadTask.continueWithTask { task ->
            if (!task.isSuccessful) {
                throw task.exception!!
            }
            filePath.downloadUrl
        }.addOnCompleteListener { task -> //concatenación de tarea si es exitosa
            if (task.isSuccessful) {
                val downloadUri = task.result
                imageUri = downloadUri
                // If the record is already saved, only its imagen child is overwritten; otherwise
                // the URL waits in imageUri for newLocationDataFirebase.
                savedLocationKey?.let { database.child(it).child("imagen").setValue(downloadUri.toString()) }
            } else {
                //errors
                activity?.let { Toast.makeText(
                    it,
                    it.getString(R.string.alert_error_upload_photo_firebase),
                    Toast.LENGTH_SHORT
                ).show() }
            }
        }
    }

    private fun processPhotoToGalery(data: Intent?) {
        //GALERIA
        if (data != null) {
            val galleryImageUri = data.data
            // The preview is set from the URI before decoding, so it still shows if decoding fails
            // below.
            requireView().imageViewNewLocation.setImageURI(galleryImageUri)
            val baos = ByteArrayOutputStream()
            var bitmap: Bitmap? = null
            try {
                // Only IOException is caught here, whereas the camera path catches every
                // Exception.
                bitmap = MediaStore.Images.Media.getBitmap(requireContext().contentResolver, galleryImageUri)
            } catch (e: IOException) {
                e.printStackTrace()
                return
            }

            bitmap?.compress(Bitmap.CompressFormat.JPEG, 20, baos)

            val data = baos.toByteArray() //bytes de la imagen comprimida
            // The object is named after the URI's last path segment; the !! operators throw if the
            // URI or that segment is null.
            val filePath: StorageReference =
                mStorage.child("fotolocalizaciones").child(user!!.uid).child("foto")
                    .child(galleryImageUri!!.lastPathSegment!!) //obtenemos el direccionamiento a firebase
            val uploadTask = filePath.putBytes(data)


            uploadTask.continueWithTask { task ->
                if (!task.isSuccessful) {
                    throw task.exception!!
                }
                filePath.downloadUrl
            }.addOnCompleteListener { task -> //concatenación de tarea si es exitosa
                if (task.isSuccessful) {
                    val downloadUri = task.result
                    imageUri = downloadUri
                    savedLocationKey?.let { database.child(it).child("imagen").setValue(downloadUri.toString()) }
                } else {
                    //errors
                    activity?.let { Toast.makeText(
                        it,
                        it.getString(R.string.alert_error_upload_photo_firebase),
                        Toast.LENGTH_SHORT
                    ).show() }
                }
            }
        }
    }

    private fun changeFragmentSaveNewLocation() {
        // Replaces whatever is in R.id.content without adding to the back stack, so pressing back
        // doesn't return to this form; commit runs asynchronously.
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.content, FragmentHomeUser::class.java.newInstance()).commit()
    }

    /**
     * Verificar que se encuentre activo el gps
     */
    fun isGPSProvider(context: Context): Boolean {
        // With neither permission granted this returns true without fetching. The save flow then
        // continues and stops at the empty-coordinates toast in newLocationDataFirebase.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            return true
        } else {
            // The listener writes into the view later; requireView() throws if the view has been
            // destroyed by then.
            fusedLocationProviderClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    lastLocation = location
                    requireView().textLatitudNewLocation.text = location.latitude.toString()
                    requireView().textLongitudNewLocation.text = location.longitude.toString()
                }
            }

            val locationManager: LocationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // The returned value says only whether the GPS provider is enabled, not whether the
            // fetch above succeeded.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }

    }

    /**
     * verificar que se encuentre activa la conexión a la red
     */
    fun isNetworkProvider(context: Context): Boolean {
        // Checks only that the network location provider is enabled, not that the device has
        // internet connectivity.
        val locationManager: LocationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager
            .isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}
