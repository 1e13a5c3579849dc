/*
 * Shows a bottom sheet holding a NavigationView and maps each menu item to an action: opening the
 * terms screen, sharing the app as text, swapping a fragment into the host activity's content
 * container, or signing out of Firebase. onCreateView inflates the layout and stores the
 * NavigationView, and only then installs the item listener, which needs that field. Each handled
 * item ends by dismissing the sheet. The public map and logout items first check for a signed-in
 * FirebaseAuth user and show a toast when there is none.
 */
package com.belvaria.myfavoritelocations.menu

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.belvaria.myfavoritelocations.R
import com.belvaria.myfavoritelocations.TermAndConditions
import com.belvaria.myfavoritelocations.extensions.gone
import com.belvaria.myfavoritelocations.maps.FragmentMapPublicLocationFollowings
import com.belvaria.myfavoritelocations.menu.info.FragmentInfoApp
import com.belvaria.myfavoritelocations.ui.MainActivity

class BottomNavigationDrawerFragment : BottomSheetDialogFragment() {
    /**
     * Set in onCreateView; reading it before then throws, since it is lateinit.
     */
    lateinit var navigation_view: NavigationView
    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val contentView = inflater.inflate(R.layout.menu_navigation, container, false)
        navigation_view = contentView.findViewById(R.id.navigation_view)
        // Must follow the assignment above, because the listener setup reads navigation_view.
        onClickMenuNavigationView()

        return contentView
    }

    fun onClickMenuNavigationView() {
        navigation_view.setNavigationItemSelectedListener(object :
            NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Ids not listed here fall through with no action and leave the sheet open.
                when (item.itemId) {
                    R.id.menuConditions -> {
                        openTermAndCondition()
                        navigationViewDismiss()
                    }
                    R.id.menuShare -> {
                        shareApp()
                        navigationViewDismiss()
                    }
                    R.id.menuPublicMapLocation -> {
                        val auth = FirebaseAuth.getInstance()
                        // Only a signed-in user gets the map fragment; either way the sheet is
                        // dismissed.
                        if (auth.currentUser != null) {
                            this@BottomNavigationDrawerFragment.fragmentTransaction(
                                FragmentMapPublicLocationFollowings()
                            )
                            navigationViewDismiss()
                        } else {
                            Toast.makeText(context, getString(R.string.toast_logged), Toast.LENGTH_SHORT).show()
                            navigationViewDismiss()
                        }
                    }
                    R.id.menuInfoApp -> {
                        openFragmentInfoApp()
                        navigationViewDismiss()
                    }
                    R.id.menuLogout -> {
                        // Dismissal comes before the auth check, so the sheet closes in both
                        // branches before logoutUser starts a new activity.
                        navigationViewDismiss()
                        val auth = FirebaseAuth.getInstance()
                        if (auth.currentUser != null) {
                            logoutUser()
                        }else{
                            Toast.makeText(context, getString(R.string.toast_logged), Toast.LENGTH_SHORT).show()
                        }

                    }
                }
                // Returning true marks the event as handled, so NavigationView shows the tapped
                // item as selected.
                return true
            }
        })
    }

    private fun openPublicMapLocations() {
        val fragmentDetail: Fragment = FragmentMapPublicLocationFollowings()
        val fm = requireActivity().supportFragmentManager.beginTransaction()
        fm.replace(R.id.content, fragmentDetail)
        fm.commit()
    }

    private fun openFragmentInfoApp() {
        val fragmentDetail: Fragment = FragmentInfoApp()
        val fm = requireActivity().supportFragmentManager.beginTransaction()
        fm.replace(R.id.content, fragmentDetail)
        fm.commit()
    }

    /**
     * Signs out, starts MainActivity, then finishes the current activity. activity is null
     * once the fragment is detached, and then nothing is finished.
     */
    private fun logoutUser() {
        FirebaseAuth.getInstance().signOut()
        startActivity(Intent(context, MainActivity::class.java))
        activity?.finish()
    }


    private fun openTermAndCondition() {
        val i = Intent(context, TermAndConditions::class.java)
        startActivity(i)
    }

    /**
     * Sends a plain-text ACTION_SEND through the system chooser; the null argument gives the
     * chooser no title.
     */
    private fun shareApp() {
        val sendIntent: Intent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(
            Intent.EXTRA_TEXT,
            "WonderMap \n" +
                    "https://play.google.com/store/apps/details?id=com.belvaria.myfavoritelocations"
        )
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, null))
    }

    /**
     * Replaces whatever fragment sits in the host activity's R.id.content container;
     * requireActivity throws IllegalStateException if this sheet is no longer attached.
     */
    fun fragmentTransaction(fragment: Fragment) {
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.content, fragment)
            .commit()
    }

    /**
     * Dismisses the dialog and also calls gone() on the navigation view; every handled item calls
     * this.
     */
    fun navigationViewDismiss() {
        dismiss()
        navigation_view.gone()
    }
}
