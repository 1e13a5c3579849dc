/*
 * Robolectric tests of MainActivity's bottom bar, floating button and menu sheet. They run once
 * signed out and once signed in. When signed out, every user-only entry must answer with a toast
 * and leave the registration fragment in place. When signed in, each entry must open its activity
 * or fragment. The sheet entries are triggered through the menu of the bottom sheet fragment that
 * the menu item opens.
 */
package com.belvaria.myfavoritelocations

import android.Manifest
import android.content.Intent
import android.widget.TextView
import com.belvaria.myfavoritelocations.maps.FragmentMapPublicLocationFollowings
import com.belvaria.myfavoritelocations.maps.FragmentNewLocations
import com.belvaria.myfavoritelocations.menu.BottomNavigationDrawerFragment
import com.belvaria.myfavoritelocations.menu.info.FragmentInfoApp
import com.belvaria.myfavoritelocations.menu.myprofile.FragmentHomeUser
import com.belvaria.myfavoritelocations.menu.myprofile.FragmentRegisterUser
import com.belvaria.myfavoritelocations.ui.MainActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {

    @Before
    fun setUp() = resetStandIns()

    @Test
    fun signedOutStartAsksPermissionsShowsRegistrationAndRefusesTheUserParts() {
        val activity = startMain()

        // At start-up, signed out, these five storage, camera and location permissions are
        // requested together.
        assertEquals(setOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet())
        assertTrue(activity.shown() is FragmentRegisterUser)
        // Clears the activities started so far, so the check below sees only those started by the
        // taps.
        shadowOf(activity).clearNextStartedActivities()

        activity.barItem(R.id.menuMyProfile)
        assertEquals("Inicia sesión para continuar", latestToast())
        // Resets the toasts so that the second check cannot pass on the first toast's text.
        ShadowToast.reset()
        activity.barItem(R.id.menuSearch)
        assertEquals("Inicia sesión para continuar", latestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.click(R.id.floatingActionButton)
        assertEquals("Accede a tu cuenta para añadir localizaciones", latestToast())
        assertTrue(activity.shown() is FragmentRegisterUser)
    }

    @Test
    fun signedInStartShowsHomeAndOpensTheUserParts() {
        createUser("Ana")
        val activity = startMain()
        assertTrue(activity.shown() is FragmentHomeUser)

        activity.barItem(R.id.menuSearch)
        assertEquals(ActivitySearchUser::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.click(R.id.floatingActionButton)
        assertTrue(activity.shown() is FragmentNewLocations)
        activity.barItem(R.id.menuMyProfile)
        assertTrue(activity.shown() is FragmentHomeUser)
    }

    /**
     * Opens the sheet and takes the newest sheet fragment, because earlier calls may have left
     * older instances. It fires the item through its menu and lets the result run.
     */
    private fun MainActivity.pickInSheet(item: Int) {
        barItem(R.id.menu)
        val sheet = supportFragmentManager.fragments.filterIsInstance<BottomNavigationDrawerFragment>().last()
        sheet.navigation_view.menu.performIdentifierAction(item, 0)
        idle()
    }

    @Test
    fun menuSheetOpensEachEntry() {
        createUser("Ana")
        val activity = startMain()

        activity.pickInSheet(R.id.menuConditions)
        assertEquals(TermAndConditions::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.pickInSheet(R.id.menuShare)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is expected to contain the app's package id, and it goes out wrapped in
        // a chooser intent.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("id=com.belvaria.myfavoritelocations"))

        activity.pickInSheet(R.id.menuPublicMapLocation)
        assertTrue(activity.shown() is FragmentMapPublicLocationFollowings)

        activity.pickInSheet(R.id.menuInfoApp)
        assertTrue(activity.shown() is FragmentInfoApp)
        assertEquals("Versión 1.0.13", activity.findViewById<TextView>(R.id.textViewInfoApp).text.toString())

        activity.pickInSheet(R.id.menuLogout)
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Logging out clears the user, starts a fresh MainActivity and finishes this one.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
