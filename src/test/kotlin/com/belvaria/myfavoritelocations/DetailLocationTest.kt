/*
 * Robolectric tests of DetailLocation, once for a place owned by Ana and once for a place owned by
 * Luis. The tests treat Ana, who is created last, as the viewer. Each place is opened with the
 * name, place-key and owner-id extras. The tests check what the screen shows and allows, and what
 * each action writes under that user's node.
 */
package com.belvaria.myfavoritelocations

import android.content.Intent
import android.view.View
import com.belvaria.myfavoritelocations.menu.list.DetailLocation
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DetailLocationTest {
    private lateinit var luis: String
    private lateinit var me: String

    @Before
    fun setUp() {
        resetStandIns()
        luis = createUser("Luis")
        // Luis's public place gets fixed coordinates, so the latitude text and the copied pending
        // entry can be compared exactly.
        addLocation(luis, "l1", "Playa", latitud = "36.5", longitud = "-6.2")
        me = createUser("Ana")
        addLocation(me, "a1", "Mirador", privada = "si")
    }

    /**
     * Passes the three extras DetailLocation reads: "name", "idLocation" and "id" (the owner's
     * uid). idle() lets the data load before the views are checked.
     */
    private fun open(owner: String, key: String, nombre: String): DetailLocation {
        val detail = Robolectric.buildActivity(DetailLocation::class.java,
            Intent().putExtra("name", nombre).putExtra("idLocation", key).putExtra("id", owner)).setup().get()
        idle()
        return detail
    }

    private fun DetailLocation.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun ownPlaceTogglesVisibilityAndEditsItsDescription() {
        val detail = open(me, "a1", "Mirador")
        assertEquals("Sevilla", detail.window.decorView.text(R.id.textViewCitydetailListLocation))
        assertEquals(true, detail.visible(R.id.textViewDetailLocationPrivate))
        assertEquals(true, detail.visible(R.id.buttonEditLocation))

        // Tapping the private icon writes "no" to `privada` and swaps the label to the public one.
        detail.click(R.id.imageLocationPrivateLocation)
        assertEquals("no", read("users/$me/localizaciones/a1/privada"))
        assertEquals(true, detail.visible(R.id.textViewDetailLocationPublic))

        detail.click(R.id.buttonEditLocation)
        detail.type(R.id.editTextDescriptionLocation, "Atardeceres")
        // Cancelling leaves the stored description at "Sobre Mirador".
        detail.click(R.id.buttonCancelSaveLocation)
        assertEquals("Sobre Mirador", read("users/$me/localizaciones/a1/descripcion"))

        detail.click(R.id.buttonEditLocation)
        // Saving without typing again still stores "Atardeceres". The text typed before the cancel
        // stays in the edit field, and saving also hides that field and updates the shown
        // description.
        detail.click(R.id.buttonSaveLocation)
        assertEquals("Atardeceres", read("users/$me/localizaciones/a1/descripcion"))
        assertEquals("Atardeceres", detail.window.decorView.text(R.id.textViewDescriptionDetailListLocation))
        assertEquals(false, detail.visible(R.id.editTextDescriptionLocation))
    }

    @Test
    fun anotherUsersPlaceIsReadOnlyAndSavesToPending() {
        val controller = Robolectric.buildActivity(DetailLocation::class.java,
            Intent().putExtra("name", "Playa").putExtra("idLocation", "l1").putExtra("id", luis)).setup()
        // After a full stop and restart, the map fragment's view must hold exactly one child
        // without a tag. Restarting therefore must not add a second such view.
        controller.pause().stop().restart().start().resume()
        idle()
        val detail = controller.get()
        val map = detail.supportFragmentManager.findFragmentById(R.id.mapCardViewNewLocations)!!.view as android.view.ViewGroup
        assertEquals(1, (0 until map.childCount).count { map.getChildAt(it).tag == null })
        assertEquals("Sobre Playa", detail.window.decorView.text(R.id.textViewDescriptionDetailListLocation))
        assertEquals("36.5", detail.window.decorView.text(R.id.textViewLatitudDetailListLocation))
        assertEquals(false, detail.visible(R.id.buttonEditLocation))
        // Another user's place shows neither the edit button nor either privacy icon.
        assertEquals(false, detail.visible(R.id.imageLocationPrivateLocation) || detail.visible(R.id.imageLocationPublicLocation))

        detail.click(R.id.buttonSaveUserLocation)
        // The pending copy is keyed by the place id and records the owner in "idUser", with
        // "visitada" set to "no" and the place's other fields copied.
        assertEquals(mapOf("id" to "l1", "idUser" to luis, "visitada" to "no", "nombre" to "Playa",
            "descripcion" to "Sobre Playa", "latitud" to "36.5", "longitud" to "-6.2"), read("users/$me/pendientes/l1"))
        assertEquals(false, detail.visible(R.id.buttonSaveUserLocation))
    }
}
