/*
 * Hosts the app's main screen and decides which content fragment is shown in the content
 * container, based on whether a Firebase user is signed in. On first creation it opens the home
 * fragment for a signed-in user and the registration fragment otherwise, and it asks for storage,
 * camera and location permissions. The bottom app bar and floating button route clicks to a
 * navigation drawer, the profile, user search or new-location screen. The profile, search and
 * new-location actions first check FirebaseAuth.getInstance().currentUser and show a toast instead
 * when nobody is signed in.
 */
package com.belvaria.myfavoritelocations.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.belvaria.myfavoritelocations.ActivitySearchUser
import com.belvaria.myfavoritelocations.R
import com.belvaria.myfavoritelocations.maps.FragmentNewLocations
import com.belvaria.myfavoritelocations.menu.BottomNavigationDrawerFragment
import com.belvaria.myfavoritelocations.menu.myprofile.FragmentHomeUser
import com.belvaria.myfavoritelocations.menu.myprofile.FragmentRegisterUser

class MainActivity : AppCompatActivity() {

    /**
     * Request code passed with the permission request, so the permission result can be matched to
     * this call.
     */
    private val RESULT_PERMISSION = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because requestWindowFeature throws once the content has
        // been set.
        fullScreen()
        setContentView(R.layout.activity_main)

        onClickBottomAppBar()
        onClickFloatingActionButton()
        // Only on a fresh start: after recreation, such as rotation, the fragment manager restores
        // the fragment that was showing, and replacing it here would reset the user's screen.
        if (savedInstanceState == null) verifyLoggedUser()
        requestPermission()

        FirebaseApp.initializeApp(this@MainActivity)
    }

    private fun fullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        supportActionBar?.hide()
    }

    /**
     * Swaps whatever fragment is in R.id.content for the given one; commit() is asynchronous, so
     * the new fragment is attached later on the main thread, not when this returns.
     */
    fun fragmentTransaction(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.content, fragment).commit()
    }

    private fun onClickBottomAppBar() {
        val bottomAppBar = findViewById<BottomAppBar>(R.id.bottomAppBar)

        bottomAppBar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                // Returning true marks the click as handled; unknown item ids fall through to else
                // and return false.
                when (menuItem.itemId) {
                    R.id.menu -> {
                        val fragment = BottomNavigationDrawerFragment()
                        // Shown as a dialog over the current screen rather than swapped into the
                        // content container.
                        fragment.show(supportFragmentManager, fragment.tag)
                    }

                    R.id.menuMyProfile -> {
                        val auth = FirebaseAuth.getInstance()
                        // The profile opens only for a signed-in user; otherwise a toast is shown
                        // and the current fragment stays.
                        if (auth.currentUser != null){
                            fragmentTransaction(FragmentHomeUser())
                        } else {
                            Toast.makeText(this@MainActivity, getString(R.string.toast_logged), Toast.LENGTH_SHORT).show()
                        }
                    }

                    R.id.menuSearch -> {
                        val auth = FirebaseAuth.getInstance()
                        if (auth.currentUser != null){

                            // Search runs as a separate activity, so it lands on the back stack
                            // instead of replacing the content fragment.
                            val intent = Intent(this@MainActivity, ActivitySearchUser::class.java)
                            startActivity(intent)

                        } else {
                            Toast.makeText(this@MainActivity, getString(R.string.toast_logged), Toast.LENGTH_SHORT).show()
                        }
                    }

                    else -> {
                        return false
                    }
                }
                return true
            }

        })
    }

    private fun onClickFloatingActionButton() {
        val floatingActionButton = findViewById<FloatingActionButton>(R.id.floatingActionButton)

        floatingActionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val auth = FirebaseAuth.getInstance()
                if (auth.currentUser != null) {
                    // Creating locations requires a signed-in user; signed-out users get a
                    // different toast from the menu items.
                    fragmentTransaction(FragmentNewLocations())
                } else {
                    Toast.makeText(this@MainActivity, getString(R.string.toast_access_account), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun verifyLoggedUser() {
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser != null) {
            fragmentTransaction(FragmentHomeUser())
        } else {
            fragmentTransaction(FragmentRegisterUser())
        }
    }

    fun requestPermission() {
        // If even one of the five permissions is missing, all five are requested in one call; the
        // system only prompts for those not yet granted.
        if (!hasAllPermission()) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ), RESULT_PERMISSION
            )
        }
    }

    private fun hasAllPermission(): Boolean {
        // True only when all five permissions are granted; && short-circuits, so a denied
        // READ_EXTERNAL_STORAGE returns false without checking the other four.
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

}
