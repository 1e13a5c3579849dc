/*
 * Robolectric tests of the lists opened from a profile: own places, saved places and the two
 * follower tabs. setUp gives Ana two places and Luis one, and makes Luis follow Ana. Each list is
 * checked for the rows it shows, for the extras its row taps send, and for what a confirmed
 * long-press deletes.
 */
package com.belvaria.myfavoritelocations

import android.content.DialogInterface
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belvaria.myfavoritelocations.menu.list.DetailLocation
import com.belvaria.myfavoritelocations.menu.myprofile.followers.ActivityDetailUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ListsTest {
    private lateinit var luis: String
    private lateinit var me: String

    @Before
    fun setUp() {
        resetStandIns()
        luis = createUser("Luis")
        addLocation(luis, "l1", "Playa")
        me = createUser("Ana")
        addLocation(me, "a1", "Mirador")
        addLocation(me, "a2", "Fuente")
        follow(luis, me)
    }

    /**
     * Opens Ana's own profile. The saved-places icon only has a click listener there.
     */
    private fun ownProfile(): ActivityDetailUser {
        val profile = Robolectric.buildActivity(ActivityDetailUser::class.java, Intent().putExtra("idUser", me)).setup().get()
        idle()
        return profile
    }

    private fun ActivityDetailUser.places() = findViewById<RecyclerView>(R.id.recyclerViewLocations).rows()

    /**
     * Presses the positive button of the newest alert dialog, then lets the deletion run.
     */
    private fun confirmDelete() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun myPlacesOpenTheirDetailAndDeleteOnLongPress() {
        val profile = ownProfile()
        val rows = profile.places()
        assertEquals(listOf("Mirador", "Fuente"), rows.map { it.text(R.id.txtTittleDetail) })

        rows[1].performClick()
        val detail = shadowOf(profile).nextStartedActivity
        assertEquals(DetailLocation::class.java.name, detail.component!!.className)
        // A row tap sends the place key and the owner's uid that DetailLocation reads.
        assertEquals("a2", detail.getStringExtra("idLocation"))
        assertEquals(me, detail.getStringExtra("id"))

        rows[0].performLongClick()
        confirmDelete()
        assertEquals("Localización borrada", latestToast())
        assertNull(read("users/$me/localizaciones/a1"))
        // After deleting Mirador, the list is read again and only Fuente is left.
        assertEquals(listOf("Fuente"), profile.places().map { it.text(R.id.txtTittleDetail) })
    }

    @Test
    fun savedPlacesOpenTheirDetailAndAreRemovedOnLongPress() {
        // The pending entry holds only ids. The row title and the "name" extra come from Luis's
        // place, "Playa".
        users().child(me).child("pendientes").child("l1").setValue(mapOf("id" to "l1", "idUser" to luis, "visitada" to "no"))
        val profile = ownProfile()
        profile.click(R.id.imageViewSavedDetailUser)
        // A place Luis adds afterwards does not show up in Ana's saved list, which still has one
        // row.
        addLocation(luis, "l2", "Cueva")
        val row = profile.places().single()

        row.performClick()
        val detail = shadowOf(profile).nextStartedActivity
        assertEquals("Playa", detail.getStringExtra("name"))
        assertEquals(luis, detail.getStringExtra("id"))

        row.performLongClick()
        confirmDelete()
        // Removing the only saved place leaves no "pendientes" node at all.
        assertNull(read("users/$me/pendientes"))
        assertEquals(0, profile.places().size)
    }

    @Test
    fun followerTabsListEachSideAndOpenProfiles() {
        val tabs = Robolectric.buildActivity(ListFollowersUser::class.java, Intent().putExtra("idUser", luis)).setup().get()
        idle()
        val pager = tabs.findViewById<ViewPager>(R.id.viewPager)
        // Followers come first and followed users second. Nobody follows Luis, so the first tab is
        // empty.
        assertEquals(listOf("Seguidores", "Seguidos"), (0..1).map { pager.adapter!!.getPageTitle(it).toString() })
        assertEquals(0, tabs.findViewById<RecyclerView>(R.id.recyclerViewFollowingUserProfile).rows().size)

        pager.currentItem = 1
        idle()
        // As on the home screen, the view ids are crossed: the followed users are in the
        // Followers-id view.
        val followed = tabs.findViewById<RecyclerView>(R.id.recyclerViewFollowersUserProfile).rows()
        assertEquals(listOf("Ana"), followed.map { it.text(R.id.textViewNameFollowers) })
        followed[0].performClick()
        // Tapping Ana passes her uid as "idUser" to the profile it opens.
        assertEquals(me, shadowOf(tabs).nextStartedActivity.getStringExtra("idUser"))
    }
}
