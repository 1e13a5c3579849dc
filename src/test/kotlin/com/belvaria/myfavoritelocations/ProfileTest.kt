/*
 * Checks ActivityDetailUser, the profile screen, both for another user and for oneself. setUp
 * gives Luis one public and one private place, makes Marta follow him, and creates Ana last so she
 * is the signed-in viewer. Other profiles are reached through a people search and the Intent its
 * first row starts. The own profile is built directly with id and idUser both set to Ana. Follow
 * state is checked on screen through the two counters, and in the database under seguidores and
 * seguidos on both users.
 */
package com.belvaria.myfavoritelocations

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belvaria.myfavoritelocations.menu.myprofile.followers.ActivityDetailUser
import com.belvaria.myfavoritelocations.menu.myprofile.followers.FragmentMapDetailFollower
import com.belvaria.myfavoritelocations.menu.myprofile.followers.FragmentRecyclerLocationSave
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private lateinit var luis: String
    private lateinit var marta: String
    private lateinit var me: String

    @Before
    fun setUp() {
        resetStandIns()
        luis = createUser("Luis")
        addLocation(luis, "l1", "Playa")
        addLocation(luis, "l2", "Casa", privada = "si")
        marta = createUser("Marta")
        follow(marta, luis)
        me = createUser("Ana")
    }

    /** Opens a profile the way a search result row does. */
    private fun openProfileOf(alias: String): ActivityDetailUser {
        // Option 1 of the spinner searches people by alias.
        val search = search(1, alias)
        search.findViewById<RecyclerView>(R.id.rvSearchFollowers).rows()[0].performClick()
        // The row click only records the Intent, so the profile activity is built from it here and
        // idled until its database reads have landed.
        val profile = Robolectric.buildActivity(ActivityDetailUser::class.java, shadowOf(search).nextStartedActivity).setup().get()
        idle()
        return profile
    }

    /**
     * Followers count first, then followings.
     */
    private fun ActivityDetailUser.counts() =
        listOf(window.decorView.text(R.id.textViewCountFollowersDetailUser), window.decorView.text(R.id.textViewCountFollowingsDetailUser))

    @Test
    fun followAndUnfollowChangeBothSidesAndTheFeed() {
        val profile = openProfileOf("luis")
        assertEquals("Luis", profile.window.decorView.text(R.id.textViewNameDetailUser))
        assertEquals("luis", profile.window.decorView.text(R.id.textViewAliasDetailUser))
        // Luis starts with Marta as his only follower, and he follows nobody.
        assertEquals(listOf("1", "0"), profile.counts())
        // The saved-places icon is hidden on someone else's profile.
        assertEquals(View.GONE, profile.findViewById<View>(R.id.imageViewSavedDetailUser).visibility)

        profile.click(R.id.buttonFollowUser)
        assertEquals(listOf("2", "0"), profile.counts())
        // Following writes both sides, in the same {id} shape that follow() uses in setup.
        assertEquals(mapOf("id" to me), read("users/$luis/seguidores/$me"))
        assertEquals(mapOf("id" to luis), read("users/$me/seguidos/$luis"))
        val home = startMain()
        // A freshly started MainActivity lists only the followed user's public place; the private
        // Casa is left out.
        assertEquals(listOf("Playa"), home.findViewById<RecyclerView>(R.id.recyclerViewLocations).rows().map { it.text(R.id.txtTittle) })

        profile.click(R.id.buttonUnfollowUser)
        assertEquals(listOf("1", "0"), profile.counts())
        assertNull(read("users/$luis/seguidores/$me"))
        // The whole seguidos node reads null because Luis was its only child.
        assertNull(read("users/$me/seguidos"))
    }

    @Test
    fun iconsShowThatUsersPlacesMapAndFollowers() {
        val profile = openProfileOf("luis")
        // Only the public place is listed on the profile too.
        assertEquals(listOf("Playa"), profile.findViewById<RecyclerView>(R.id.recyclerViewLocations).rows().map { it.text(R.id.txtTittleDetail) })

        profile.click(R.id.imageViewMapDetailUser)
        val map = profile.shown(R.id.contentDetailUser) as FragmentMapDetailFollower
        assertEquals(listOf("Playa"), map.markers(R.id.mapDetail).map { it.text.toString() })

        profile.click(R.id.imageViewFollowersDetailUser)
        // The followers icon starts ListFollowersUser and passes Luis's uid as idUser.
        val followers = shadowOf(profile).nextStartedActivity
        assertEquals(ListFollowersUser::class.java.name, followers.component!!.className)
        assertEquals(luis, followers.getStringExtra("idUser"))
    }

    @Test
    fun ownProfileOffersSavedPlacesAndNoFollowButtons() {
        // This saved entry holds only the place id and its owner. Showing "Playa" below therefore
        // means the place is looked up under Luis's places.
        users().child(me).child("pendientes").child("l1").setValue(mapOf("id" to "l1", "idUser" to luis, "visitada" to "no"))
        val controller = Robolectric.buildActivity(ActivityDetailUser::class.java,
            Intent().putExtra("id", me).putExtra("idUser", me)).setup()
        idle()
        // Opens each tab and recreates the activity after each one, so the final checks run on an
        // instance that has been recreated three times.
        for (icon in listOf(R.id.imageViewLocationsDetailUser, R.id.imageViewMapDetailUser, R.id.imageViewSavedDetailUser)) {
            controller.get().click(icon)
            controller.recreate()
            idle()
        }
        val profile = controller.get()
        assertEquals(View.GONE, profile.findViewById<View>(R.id.buttonFollowUser).visibility)
        assertEquals(View.GONE, profile.findViewById<View>(R.id.buttonUnfollowUser).visibility)

        profile.click(R.id.imageViewSavedDetailUser)
        assertTrue(profile.shown(R.id.contentDetailUser) is FragmentRecyclerLocationSave)
        assertEquals(listOf("Playa"), profile.findViewById<RecyclerView>(R.id.recyclerViewLocations).rows().map { it.text(R.id.txtTittleDetail) })
    }
}
