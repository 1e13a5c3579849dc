/*
 * Robolectric tests of three maps: the public map of followed users' places, the user's
 * pending-places map, and another user's map. Markers are read as text views, whose titles and
 * background colors are compared. Native graphics mode allows a loaded photo to become a real
 * bitmap. setUp grants location and storage, and gives Luis one public place with coordinates and
 * one private place.
 */
package com.belvaria.myfavoritelocations

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.belvaria.myfavoritelocations.maps.FragmentMapPendingLocation
import com.belvaria.myfavoritelocations.maps.FragmentMapPublicLocationFollowings
import com.belvaria.myfavoritelocations.menu.BottomNavigationDrawerFragment
import com.belvaria.myfavoritelocations.menu.myprofile.followers.ActivityDetailUser
import com.belvaria.myfavoritelocations.menu.myprofile.followers.FragmentMapDetailFollower
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapsTest {
    private lateinit var luis: String
    private lateinit var me: String

    @Before
    fun setUp() {
        resetStandIns()
        grantLocationAndStorage()
        luis = createUser("Luis")
        addLocation(luis, "l1", "Playa", latitud = "36.5", longitud = "-6.2")
        addLocation(luis, "l2", "Casa", privada = "si")
        me = createUser("Ana")
    }

    /**
     * Turns the marker's background color into HSV and returns the hue in degrees. Red gives 0 and
     * green gives 120.
     */
    private fun hue(marker: TextView): Float {
        val hsv = FloatArray(3)
        Color.colorToHSV((marker.background as ColorDrawable).color, hsv)
        return hsv[0]
    }

    @Test
    fun publicMapOfFollowingsShowsTheirPublicPlacesWithPhotoWindows() {
        users().child(luis).child("localizaciones").child("l1").child("imagen").setValue(pictureUri("playa.png").toString())
        follow(me, luis)
        // Runs AsyncTask work at once on the calling thread, so the info-window photo is loaded
        // before it is checked.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        val activity = startMain()
        activity.barItem(R.id.menu)
        activity.supportFragmentManager.fragments.filterIsInstance<BottomNavigationDrawerFragment>().last()
            .navigation_view.menu.performIdentifierAction(R.id.menuPublicMapLocation, 0)
        idle()

        val map = activity.shown() as FragmentMapPublicLocationFollowings
        val markers = map.markers(R.id.map)
        // Only the public place of a followed user is shown. The private Casa gets no marker.
        assertEquals(listOf("Playa"), markers.map { it.text.toString() })
        markers[0].performClick()
        idle()
        // After a tap, the info window is expected as the first child of the marker's parent view.
        val window = (markers[0].parent as ViewGroup).getChildAt(0)
        assertEquals("Playa", window.text(R.id.title))
        assertTrue(window.findViewById<ImageView>(R.id.imageViewInfoWindow).drawable is BitmapDrawable)

        users().child(me).child("seguidos").child(luis).removeValue()
        idle()
        // Unfollowing Luis removes his markers with no further taps.
        assertEquals(0, map.markers(R.id.map).size)
    }

    @Test
    fun pendingMapColoursVisitedPlacesAndMarksOneVisited() {
        addLocation(luis, "l3", "Puente")
        users().child(me).child("pendientes").setValue(mapOf(
            "l1" to mapOf("id" to "l1", "idUser" to luis, "visitada" to "no", "nombre" to "Playa", "descripcion" to "Al sur",
                "latitud" to "36.5", "longitud" to "-6.2"),
            "l3" to mapOf("id" to "l3", "idUser" to luis, "visitada" to "si", "nombre" to "Puente", "descripcion" to "",
                "latitud" to "37.38", "longitud" to "-5.98")))
        val activity = startMain()
        activity.click(R.id.imageViewMapPendingLocations)
        val pending = activity.shown(R.id.contentFragmentUser) as FragmentMapPendingLocation
        val (playa, puente) = pending.markers(R.id.mapDetail)
        // Destructuring requires exactly two markers, in the order Playa, Puente. "visitada" "no"
        // gives hue 0 and "si" gives hue 120.
        assertEquals(0f, hue(playa))
        assertEquals(120f, hue(puente))

        playa.performClick()
        assertEquals("Al sur", (playa.parent as ViewGroup).getChildAt(0).text(R.id.snippet))
        val dialog = latestDialog()
        assertEquals("¿Visitada?", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // Answering yes writes "si", and Playa's marker is redrawn green, so both hues become 120.
        dialog.answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("si", read("users/$me/pendientes/l1/visitada"))
        assertEquals(listOf(120f, 120f), pending.markers(R.id.mapDetail).map { hue(it) })

        users().child(me).child("pendientes").child("l1").removeValue()
        idle()
        assertNull(read("users/$me/pendientes/l1"))
        assertEquals(listOf("Puente"), pending.markers(R.id.mapDetail).map { it.text.toString() })
        // Deleting Playa's entry removes its marker and leaves Puente's entry unchanged.
        assertEquals("si", read("users/$me/pendientes/l3/visitada"))
    }

    @Test
    fun tappingAPlaceOnAUsersMapSavesItToMyPending() {
        // Opens Luis's profile, not the viewer's own, so a marker tap offers to save the place.
        val profile = Robolectric.buildActivity(ActivityDetailUser::class.java, Intent().putExtra("idUser", luis)).setup().get()
        idle()
        profile.click(R.id.imageViewMapDetailUser)
        val map = profile.shown(R.id.contentDetailUser) as FragmentMapDetailFollower
        map.markers(R.id.mapDetail).single().performClick()
        idle()
        val saving = latestDialog()
        saving.answer(DialogInterface.BUTTON_POSITIVE)
        addLocation(luis, "l3", "Puente")
        // A place Luis adds after the answer opens no second dialog.
        assertTrue(saving === latestDialog())

        assertEquals("Localización guardada", latestToast())
        // The saved entry has the same shape as the one saved from DetailLocation.
        assertEquals(mapOf("id" to "l1", "idUser" to luis, "visitada" to "no", "nombre" to "Playa",
            "descripcion" to "Sobre Playa", "latitud" to "36.5", "longitud" to "-6.2"), read("users/$me/pendientes/l1"))
    }
}
