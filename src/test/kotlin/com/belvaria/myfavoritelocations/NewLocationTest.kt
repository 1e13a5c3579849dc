/*
 * Drives the new-place form of MainActivity end to end. setUp clears the database and sign-in,
 * signs in a fresh user, grants location and storage permissions and enables both location
 * providers. Each test then opens the form from the floating button, fills it, presses save and
 * answers the confirmation dialog. Results are checked by reading users/<uid>/localizaciones back,
 * and through the toasts and the fragment shown afterwards. A GPS fix is fed to the shadow
 * LocationManager with fix() before the form opens; the third test leaves it out to reach the
 * no-coordinates path.
 */
package com.belvaria.myfavoritelocations

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.TextView
import com.belvaria.myfavoritelocations.maps.FragmentNewLocations
import com.belvaria.myfavoritelocations.menu.myprofile.FragmentHomeUser
import com.belvaria.myfavoritelocations.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewLocationTest {
    /**
     * Uid of the signed-in user. createUser leaves the last account it creates signed in, so the
     * form saves under this id.
     */
    private lateinit var me: String
    private val locationManager =
        RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun setUp() {
        resetStandIns()
        me = createUser("Ana")
        grantLocationAndStorage()
        // Both providers start enabled; missingFieldsGpsOffAndNoFixAreRefused switches GPS off and
        // on again to reach the provider check.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    private fun openForm(): MainActivity {
        val activity = startMain()
        activity.click(R.id.floatingActionButton)
        assertTrue(activity.shown() is FragmentNewLocations)
        return activity
    }

    private fun MainActivity.fill(nombre: String) {
        type(R.id.editTextNameNewLocation, nombre)
        type(R.id.editTextDescripcionNewLocation, "Vistas al río")
        type(R.id.editTextCityNewLocation, "Sevilla")
        type(R.id.editTextCountryNewLocation, "España")
    }

    /**
     * Pushes one GPS location at 37.38, -5.98, stamped with the current time. The assertions later
     * expect these as the strings "37.38" and "-5.98".
     */
    private fun fix() = shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 37.38
        longitude = -5.98
        time = System.currentTimeMillis()
    })

    @Test
    fun confirmingStoresThePlaceWithPhotoDateAndCoordinates() {
        fix()
        val activity = openForm()
        val today = Calendar.getInstance()
        val day = today.get(Calendar.DAY_OF_MONTH)
        // Rebuilds the date text the form shows. Calendar months count from 0, so one is added,
        // and only the day is padded: month index 2 and day 7 give <year>-3-07.
        val date = "${today.get(Calendar.YEAR)}-${today.get(Calendar.MONTH) + 1}-${if (day <= 9) "0$day" else "$day"}"
        assertEquals(date, activity.window.decorView.text(R.id.textDateNewLocation))

        activity.click(R.id.imageViewNewLocation)
        latestDialog().findViewById<android.view.View>(R.id.buttonGalery)!!.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        // Answers the gallery request directly with a file URI, as if the user had picked rio.png.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(pictureUri("rio.png")))
        idle()

        // After this toggle the saved record must carry privada "si".
        activity.click(R.id.imageViewPublicLocation)
        activity.fill("Torre")
        activity.click(R.id.buttonSaveNewLocation)
        // The latitude reaches the form once save is pressed, before the dialog is confirmed.
        assertEquals("37.38", activity.window.decorView.text(R.id.textLatitudNewLocation))
        latestDialog().answer(DialogInterface.BUTTON_POSITIVE)

        @Suppress("UNCHECKED_CAST")
        val saved = read("users/$me/localizaciones") as Map<String, Map<String, Any>>
        // single() also checks that exactly one place was written, and its key must equal the
        // stored id.
        val (key, place) = saved.entries.single()
        // imagen is compared separately because it holds a full file URI. alias is the lowercased
        // name from createUser, and foto is the literal text "null" for a user without a profile
        // photo.
        assertEquals(mapOf("id" to key, "nombre" to "Torre", "descripcion" to "Vistas al río", "pais" to "España",
            "ciudad" to "Sevilla", "fecha" to date, "latitud" to "37.38", "longitud" to "-5.98", "privada" to "si",
            "foto" to "null", "alias" to "ana", "idUser" to me), place - "imagen")
        assertTrue(java.io.File(android.net.Uri.parse(place["imagen"] as String).path!!).name == "rio.png")
        assertTrue(activity.shown() is FragmentHomeUser)
    }

    @Test
    fun aPhotoUploadedAfterConfirmingIsLinkedToThePlace() {
        fix()
        val activity = openForm()
        activity.fill("Torre")
        activity.click(R.id.buttonSaveNewLocation)
        // The same activity must stay usable after the negative answer, because the photo and a
        // second save follow on it.
        latestDialog().answer(DialogInterface.BUTTON_NEGATIVE)

        activity.click(R.id.imageViewNewLocation)
        latestDialog().findViewById<android.view.View>(R.id.buttonGalery)!!.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(pictureUri("torre.png")))
        // There is no idle between this click and the dialog button; the idle after the positive
        // click runs the pending work of both.
        activity.findViewById<android.view.View>(R.id.buttonSaveNewLocation).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        @Suppress("UNCHECKED_CAST")
        val place = (read("users/$me/localizaciones") as Map<String, Map<String, Any>>).values.single()
        assertEquals("torre.png", java.io.File(android.net.Uri.parse(place["imagen"] as String).path!!).name)
    }

    @Test
    fun missingFieldsGpsOffAndNoFixAreRefused() {
        // fix() is not called here, so the form has no coordinates once the provider checks pass.
        val activity = openForm()
        activity.type(R.id.editTextNameNewLocation, "Torre")
        activity.click(R.id.buttonSaveNewLocation)
        // Only the name is filled, so the required-field check is the one that refuses.
        assertEquals("Rellena los campos obligatorios", latestToast())

        activity.fill("Torre")
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        activity.click(R.id.buttonSaveNewLocation)
        assertEquals("Activa el GPS y la ubicación por red", latestToast())

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        activity.click(R.id.buttonSaveNewLocation)
        latestDialog().answer(DialogInterface.BUTTON_POSITIVE)
        // Confirming without a fix must show this toast, write no place and leave the latitude
        // field empty.
        assertEquals("No hay coordenadas: activa el permiso de ubicación", latestToast())
        assertNull(read("users/$me/localizaciones"))
        assertEquals("", activity.findViewById<TextView>(R.id.textLatitudNewLocation).text.toString())
    }
}
