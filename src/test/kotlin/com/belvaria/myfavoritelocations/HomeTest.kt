/*
 * Robolectric tests of the signed-in home screen in MainActivity. They cover the profile data and
 * counts, the feed of followed users' public places, pull-to-refresh, the inner tabs, and what
 * survives recreation. In setUp Luis and Ana follow each other. Luis has two public places and one
 * private place, with month numbers that are not zero-padded, and Ana has one place.
 */
package com.belvaria.myfavoritelocations

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.belvaria.myfavoritelocations.maps.FragmentMapPendingLocation
import com.belvaria.myfavoritelocations.maps.FragmentNewLocations
import com.belvaria.myfavoritelocations.menu.myprofile.FragmentHomeUser
import com.belvaria.myfavoritelocations.menu.myprofile.FragmentMapDetail
import com.belvaria.myfavoritelocations.menu.myprofile.FragmentRecyclerListFollowers
import com.belvaria.myfavoritelocations.menu.myprofile.followers.ActivityDetailUser
import com.belvaria.myfavoritelocations.menu.myprofile.followers.FragmentRecyclerListFollowing
import com.belvaria.myfavoritelocations.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var luis: String
    private lateinit var me: String

    @Before
    fun setUp() {
        resetStandIns()
        luis = createUser("Luis")
        // The dates mix one- and two-digit months. Compared as text, "2026-5-02" would sort after
        // "2026-10-09". The expected order Puente before Playa shows that they are compared as
        // dates.
        addLocation(luis, "l1", "Playa", fecha = "2026-5-02")
        // Private, so it never appears in the feed.
        addLocation(luis, "l2", "Casa", privada = "si", fecha = "2026-5-20")
        addLocation(luis, "l3", "Puente", fecha = "2026-10-09")
        me = createUser("Ana")
        addLocation(me, "a1", "Mirador")
        follow(me, luis)
        follow(luis, me)
    }

    private fun MainActivity.feed() = findViewById<RecyclerView>(R.id.recyclerViewLocations)

    @Test
    fun homeShowsMyDataAndTheFeedOfPublicPlacesNewestFirst() {
        // One pending entry, which makes the saved-places count 1.
        users().child(me).child("pendientes").child("l1").setValue(mapOf("id" to "l1", "idUser" to luis, "visitada" to "no"))
        val activity = startMain()

        assertEquals("Ana", activity.window.decorView.text(R.id.textViewNameMyProfile))
        // The view with the mail id is expected to show the alias.
        assertEquals("ana", activity.window.decorView.text(R.id.textViewMailMyProfile))
        // Expects one follower, one followed user, one own place (Mirador) and one saved place.
        assertEquals(listOf("1", "1", "1", "1"), listOf(R.id.textViewCountFollowersMyProfile, R.id.textViewCountFollowingsMyProfile,
            R.id.textViewCountPlaces, R.id.textViewCountPlaceSave).map { activity.window.decorView.text(it) })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBarImageUserProfile).visibility)

        val rows = activity.feed().rows()
        assertEquals(listOf("Puente", "Playa"), rows.map { it.text(R.id.txtTittle) })
        assertEquals("luis", rows[0].text(R.id.txtAlias))

        // Tapping a feed row opens the profile of that place's owner.
        rows[0].performClick()
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityDetailUser::class.java.name, profile.component!!.className)
        assertEquals(luis, profile.getStringExtra("idUser"))
    }

    @Test
    fun pullToRefreshShowsNewPlacesOnceAndEmptyFeedShowsItsMessage() {
        val activity = startMain()
        assertEquals(2, activity.feed().rows().size)

        addLocation(luis, "l4", "Faro", fecha = "2026-5-15")
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The refresh listener is read through reflection from SwipeRefreshLayout's private field,
        // because the view offers no public way to fire it. Renaming that field in the library
        // would break this test.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
        // Faro, dated 2026-5-15, falls between the other two. Each place appears exactly once
        // after the refresh.
        assertEquals(listOf("Puente", "Faro", "Playa"), activity.feed().rows().map { it.text(R.id.txtTittle) })

        users().child(luis).child("localizaciones").removeValue()
        // With only a private place left, the feed is empty and its message view becomes visible.
        addLocation(luis, "l5", "Jardín", privada = "si")
        val empty = startMain()
        assertEquals(0, empty.feed().rows().size)
        assertEquals(View.VISIBLE, empty.findViewById<TextView>(R.id.textViewTittleFragmentRecyclerLocations).visibility)
    }

    @Test
    fun tabsShowMyMapFollowingsFollowersAndPendingPlaces() {
        // Gives the pending entry coordinates so that the pending map can place a marker for it.
        users().child(me).child("pendientes").child("l1").setValue(mapOf("id" to "l1", "idUser" to luis, "visitada" to "no",
            "nombre" to "Playa", "descripcion" to "Sobre Playa", "latitud" to "36.5", "longitud" to "-6.2"))
        val activity = startMain()
        val home = activity.findViewById<ImageView>(R.id.imageViewHomeUser)

        activity.click(R.id.imageViewMapUser)
        val map = activity.shown(R.id.contentFragmentUser) as FragmentMapDetail
        assertEquals(listOf("Mirador"), map.markers(R.id.mapDetail).map { it.text.toString() })
        addLocation(me, "a2", "Fuente")
        // Adding a place while the map is open adds its marker without reopening the tab.
        assertEquals(listOf("Mirador", "Fuente"), map.markers(R.id.mapDetail).map { it.text.toString() })
        // The selected tab icon carries a color filter, and the one selected before it has its
        // filter cleared.
        assertNotNull(activity.findViewById<ImageView>(R.id.imageViewMapUser).colorFilter)
        assertNull(home.colorFilter)

        activity.click(R.id.imageViewFollowingsUser)
        assertTrue(activity.shown(R.id.contentFragmentUser) is FragmentRecyclerListFollowing)
        // The list of followed users is in the view whose id says Followers, and the followers
        // list uses the Following id.
        assertEquals(listOf("Luis"), activity.findViewById<RecyclerView>(R.id.recyclerViewFollowersUserProfile).rows()
            .map { it.text(R.id.textViewNameFollowers) })

        // A follower id with no user record behind it is left out of the list.
        users().child(me).child("seguidores").child("borrado").setValue(mapOf("id" to "borrado"))
        activity.click(R.id.imageViewFollowersUser)
        assertTrue(activity.shown(R.id.contentFragmentUser) is FragmentRecyclerListFollowers)
        assertEquals(listOf("luis"), activity.findViewById<RecyclerView>(R.id.recyclerViewFollowingUserProfile).rows()
            .map { it.text(R.id.textViewAliasFollowers) })

        activity.click(R.id.imageViewMapPendingLocations)
        val pending = activity.shown(R.id.contentFragmentUser) as FragmentMapPendingLocation
        assertEquals(listOf("Playa"), pending.markers(R.id.mapDetail).map { it.text.toString() })
        assertNotNull(activity.findViewById<ImageView>(R.id.imageViewMapPendingLocations).colorFilter)
        assertNull(activity.findViewById<ImageView>(R.id.imageViewMapUser).colorFilter)
    }

    @Test
    fun aRecreatedScreenKeepsWhatItShows() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        for (tab in listOf(R.id.imageViewFollowingsUser, R.id.imageViewFollowersUser)) {
            controller.get().click(tab)
            // After recreation with an inner tab selected, the activity still shows the home
            // fragment. The new-location screen is also shown again after recreation.
            controller.recreate()
            idle()
        }
        assertTrue(controller.get().shown() is FragmentHomeUser)

        controller.get().click(R.id.floatingActionButton)
        controller.recreate()
        idle()
        assertTrue(controller.get().shown() is FragmentNewLocations)
    }
}
