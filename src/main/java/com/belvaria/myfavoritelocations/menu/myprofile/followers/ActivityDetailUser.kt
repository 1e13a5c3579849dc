/*
 * Shows the profile of the user whose id arrives in the "idUser" extra, and lets the viewer switch
 * between parts of that profile in one content area. onCreate fills in the layout first. It then
 * ties view-model LiveData to the name, alias, photo and count views, sets up the follow buttons
 * and the icon taps, and shows the places list by default. The signed-in user in `user` decides
 * two things: whether the follow buttons appear, and whether the saved-places icon appears. Both
 * checks compare that user's uid with the profile's id.
 */
package com.belvaria.myfavoritelocations.menu.myprofile.followers

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.belvaria.myfavoritelocations.ListFollowersUser
import com.belvaria.myfavoritelocations.R
import com.belvaria.myfavoritelocations.ViewModelDetailFollower
import com.belvaria.myfavoritelocations.extensions.gone
import com.belvaria.myfavoritelocations.extensions.showFragment

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Profile of the user named by the "idUser" extra: data, counts, follow buttons and the parts
 * that show that user's places, map, saved places and followers.
 */
class ActivityDetailUser : AppCompatActivity() {

    /**
     * Read once, when the activity is built, so a sign-in or sign-out after that is not seen here.
     * When nobody is signed in it holds null, and `user?.uid` is then null too.
     */
    var user = FirebaseAuth.getInstance().currentUser

    /**
     * Created on first use, in initViewModel. Because it is scoped to this activity through
     * ViewModelProvider, the same instance is kept across a configuration change.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(ViewModelDetailFollower::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before every findViewById below, which would otherwise find no views.
        setContentView(R.layout.activity_detail_user)

        supportActionBar?.hide()

        // The same id is handed to every part of the screen, so all of them show one user.
        val idUser = getIdUser()
        initViewModel(getName(), idUser)
        initFollow(idUser)
        initIcons(idUser)

        // The places list is the first part shown. The locations icon shows it again through the
        // same container, R.id.contentDetailUser.
        showFragment(FragmenRecyclertListDetailLocations(idUser), R.id.contentDetailUser)
    }

    private fun getIdUser(): String? {
        // Gives "" when the intent has no extras at all, and null when there are extras but no
        // "idUser" key. For a signed-out viewer only the null case equals `user?.uid`, so that
        // case counts as their own profile.
        return if (intent.extras != null) {intent.extras!!.getString("idUser")} else {""}
    }

    private fun getName(): String? {
        return if (intent.extras != null) {intent.extras!!.getString("name")} else {""}
    }

    /**
     * Each observer is bound to this activity's lifecycle. Its view is rewritten on every new
     * value and is no longer updated once the activity is destroyed. Name, alias and photo take
     * both the "name" extra and the id, while the two counts take only the id.
     */
    fun initViewModel(nombre: String?, idUser: String?) {
        viewModel.getNameFollower(nombre, idUser).observe(this, Observer {
            findViewById<TextView>(R.id.textViewNameDetailUser).text = it
        })
        viewModel.getAliasFollower(nombre, idUser).observe(this, Observer {
            findViewById<TextView>(R.id.textViewAliasDetailUser).text = it
        })
        viewModel.getPhotoFollower(nombre, idUser).observe(this, Observer {
            // If the load fails, the settings-profile drawable is shown in the round image view.
            Glide.with(applicationContext)
                    .load(it)
                    .error(R.drawable.ic_image_search_settings_profile)
                    .into(findViewById<CircleImageView>(R.id.imageViewDetailUser))
        })
        viewModel.getFollowers(idUser).observe(this, Observer {
            findViewById<TextView>(R.id.textViewCountFollowersDetailUser).text = it
        })
        viewModel.getFollowing(idUser).observe(this, Observer {
            findViewById<TextView>(R.id.textViewCountFollowingsDetailUser).text = it
        })
    }

    /**
     * Nobody follows themselves, so the buttons are only offered on another user's profile.
     */
    private fun initFollow(idUser: String?) {
        val buttonFollow = findViewById<Button>(R.id.buttonFollowUser)
        val buttonUnfollow = findViewById<Button>(R.id.buttonUnfollowUser)
        if (idUser == user?.uid) {
            buttonFollow.gone()
            buttonUnfollow.gone()
            return
        }
        // The buttons only hand the profile's id to the view model, and neither one changes the
        // buttons' visibility.
        buttonFollow.setOnClickListener { viewModel.saveFollower(idUser) }
        buttonUnfollow.setOnClickListener { viewModel.getSubtractFollowers(idUser) }
    }

    /**
     * Saved places are the signed-in user's own, so their icon only shows on that user's profile.
     */
    private fun initIcons(idUser: String?) {
        findViewById<ImageView>(R.id.imageViewLocationsDetailUser).setOnClickListener {
            showFragment(FragmenRecyclertListDetailLocations(idUser), R.id.contentDetailUser)
        }
        findViewById<ImageView>(R.id.imageViewMapDetailUser).setOnClickListener {
            // `toString()` turns a nullable id into the non-null String this fragment takes. A
            // null id becomes the text "null".
            showFragment(FragmentMapDetailFollower(idUser.toString()), R.id.contentDetailUser)
        }
        val imageViewSaved = findViewById<ImageView>(R.id.imageViewSavedDetailUser)
        // Same uid comparison as in initFollow. When the icon is hidden it also gets no click
        // listener.
        if (idUser == user?.uid) {
            imageViewSaved.setOnClickListener {
                showFragment(FragmentRecyclerLocationSave(idUser), R.id.contentDetailUser)
            }
        } else {
            imageViewSaved.gone()
        }
        findViewById<ImageView>(R.id.imageViewFollowersDetailUser).setOnClickListener {
            val intent = Intent(this, ListFollowersUser::class.java)
            // Uses the same extra key that this activity reads, so the follower lists open for the
            // profile being shown.
            intent.putExtra("idUser", idUser)
            startActivity(intent)
        }
    }
}
