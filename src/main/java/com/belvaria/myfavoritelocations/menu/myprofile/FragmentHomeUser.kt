/*
 * Shows the signed-in user's profile screen. It has a header filled from ViewModelMyProfile
 * LiveData and a row of tab icons that swap child screens into the contentFragmentUser container.
 * onCreateView wires the click listeners, loads the home list, then registers the observers
 * through initialize and initViewModel. Tab switches go through showHomeFragment or
 * showTabFragment, which replace the container on the activity's fragment manager and tint only
 * the chosen icon black. The search, avatar and edit-profile controls start other activities
 * instead of swapping tabs.
 */
package com.belvaria.myfavoritelocations.menu.myprofile

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.belvaria.myfavoritelocations.ActivitySearchUser
import com.belvaria.myfavoritelocations.R
import com.belvaria.myfavoritelocations.maps.FragmentMapPendingLocation
import com.belvaria.myfavoritelocations.menu.list.FragmentRecyclerHomeUser
import com.belvaria.myfavoritelocations.menu.myprofile.followers.ActivityDetailUser
import com.belvaria.myfavoritelocations.menu.myprofile.followers.FragmentRecyclerListFollowing
import com.belvaria.myfavoritelocations.menu.myprofile.settings.FragmentSettingsUser
import com.belvaria.myfavoritelocations.menu.myprofile.viewmodel.ViewModelMyProfile

import de.hdodenhof.circleimageview.CircleImageView

class FragmentHomeUser : Fragment(){
    /**
     * Read once, when the fragment is constructed. The null assertions below throw if nobody is
     * signed in at that moment.
     */
    var user: FirebaseUser? = FirebaseAuth.getInstance().currentUser

    /**
     * Lazy, so ViewModelProvider is first asked in initViewModel, after the view exists. Because
     * it is scoped to this fragment, the same instance is returned while the fragment lives.
     */
    private val viewModel: ViewModelMyProfile by lazy {
        ViewModelProvider(this).get(ViewModelMyProfile::class.java)
    }

    /**
     * Points at the users/<uid> node. It is built during construction, so creating the fragment
     * with no signed-in user throws a NullPointerException.
     */
    var databaseUpPhoto: DatabaseReference = FirebaseDatabase.getInstance().reference.child("users").child(user!!.uid)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_home_user, container, false)

        // Sets the initial selected tint directly, because the tint calls inside showHomeFragment
        // cannot reach this view yet.
        view.findViewById<ImageView>(R.id.imageViewHomeUser)?.setColorFilter(Color.BLACK)

        // Agregar el escuchador de clics al botón editar mi perfil
        view.findViewById<Button>(R.id.buttonEditMyProfile)?.setOnClickListener { openFragmentEditMyProfile(it) }


        // Home goes through its own method, which creates a new FragmentRecyclerHomeUser on each
        // tap.
        view.findViewById<ImageView>(R.id.imageViewHomeUser)?.setOnClickListener { showHomeFragment(it) }
        view.findViewById<ImageView>(R.id.imageViewMapUser)?.setOnClickListener { showTabFragment(FragmentMapDetail(), R.id.imageViewMapUser) }
        // The uid is passed to the list so that it shows the signed-in user's own followings; the
        // same applies to followers below.
        view.findViewById<ImageView>(R.id.imageViewFollowingsUser)?.setOnClickListener { showTabFragment(FragmentRecyclerListFollowing(user!!.uid), R.id.imageViewFollowingsUser) }
        view.findViewById<ImageView>(R.id.imageViewFollowersUser)?.setOnClickListener { showTabFragment(FragmentRecyclerListFollowers(user!!.uid), R.id.imageViewFollowersUser) }
        view.findViewById<ImageView>(R.id.imageViewMapPendingLocations)?.setOnClickListener { showTabFragment(FragmentMapPendingLocation(), R.id.imageViewMapPendingLocations) }

        view.findViewById<ImageView>(R.id.imageViewSearchFollowers)?.setOnClickListener { openActivitySearchFollowers(it) }




        // Uses a non-null lookup, so the layout must contain this view. Both extras carry the same
        // uid, so the detail screen opens on the user's own profile.
        view.findViewById<CircleImageView>(R.id.imageViewUserProfile).setOnClickListener {
            val intent = Intent(context, ActivityDetailUser::class.java)
            intent.putExtra("id", user?.uid)
            intent.putExtra("idUser", user?.uid)
            startActivity(intent)
        }



        // Fragment.view is only set after onCreateView returns, so here the view?. calls in
        // showHomeFragment find nothing and only the fragment replacement takes effect.
        showHomeFragment(view)
        initialize(view)
        return view
    }

    fun initialize(v: View) {

        initViewModel()


    }

    /**
     * Each observer is bound to viewLifecycleOwner, so it stops when the view is destroyed. This
     * keeps requireView from being called without a view.
     */
    fun initViewModel(){
        viewModel.name.observe(viewLifecycleOwner) { data ->
            requireView().findViewById<TextView>(R.id.textViewNameMyProfile).text = data
        }
        viewModel.aliasUser.observe(viewLifecycleOwner) { data ->
            requireView().findViewById<TextView>(R.id.textViewMailMyProfile).text = data
        }
        viewModel.countFollowers.observe(viewLifecycleOwner) { data ->
            requireView().findViewById<TextView>(R.id.textViewCountFollowersMyProfile).text = data
        }
        viewModel.countFollowings.observe(viewLifecycleOwner) { data ->
            requireView().findViewById<TextView>(R.id.textViewCountFollowingsMyProfile).text = data
        }
        viewModel.countLocations.observe(viewLifecycleOwner) { data ->
            requireView().findViewById<TextView>(R.id.textViewCountPlaces).text = data
        }
        viewModel.countPendingLocation.observe(viewLifecycleOwner) { data ->
            requireView().findViewById<TextView>(R.id.textViewCountPlaceSave).text = data
        }

        // Sets the URI first, then Glide loads the same string and falls back to the error
        // drawable if the load fails. The progress bar is hidden and the avatar shown on every
        // emission, whatever the load result.
        viewModel.photo.observe(viewLifecycleOwner) { data ->
            requireView().findViewById<CircleImageView>(R.id.imageViewUserProfile).setImageURI(Uri.parse(data))
            // context!! throws if the fragment is detached when the photo arrives.
            Glide.with(context!!.applicationContext).load(data)
                .error(R.drawable.ic_image_search_settings_profile)
                .into(requireView().findViewById<CircleImageView>(R.id.imageViewUserProfile))
            requireView().findViewById<ProgressBar>(R.id.progressBarImageUserProfile).visibility =
                View.GONE
            requireView().findViewById<CircleImageView>(R.id.imageViewUserProfile).visibility =
                View.VISIBLE
        }
    }

    /** Función que se utiliza para abrir la pantalla de Editar Mi Usuario */
    private fun openFragmentEditMyProfile(v: View) {
        // Iniciar una nueva actividad, en este caso, la actividad para editar el perfil del usuario
        startActivity(Intent(context, FragmentSettingsUser::class.java))
        // Finalizar la actividad actual para que el usuario no pueda volver a ella presionando el botón "atrás"
        activity?.finish()
    }

    fun openActivitySearchFollowers(v: View) {
        startActivity(Intent(context, ActivitySearchUser::class.java))
    }

    /**
     * commitAllowingStateLoss lets this replacement run even after the activity has saved its
     * state; a plain commit would throw an IllegalStateException there.
     */
    private fun showHomeFragment(v: View) {
        // Reemplazar el contenido con el fragmento de la lista del usuario
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.contentFragmentUser, FragmentRecyclerHomeUser::class.java.newInstance())
            .commitAllowingStateLoss()
        // Resaltar el icono de inicio
        view?.findViewById<ImageView>(R.id.imageViewHomeUser)?.setColorFilter(Color.BLACK)

        // Cambiar el color de los otros ImageViews al color original
        view?.findViewById<ImageView>(R.id.imageViewMapUser)?.clearColorFilter()
        view?.findViewById<ImageView>(R.id.imageViewFollowingsUser)?.clearColorFilter()
        view?.findViewById<ImageView>(R.id.imageViewFollowersUser)?.clearColorFilter()
        view?.findViewById<ImageView>(R.id.imageViewMapPendingLocations)?.clearColorFilter()
    }

    /** Shows a tab's screen in the container, tinting its icon and clearing the others. */
    private fun showTabFragment(fragment: Fragment, icon: Int) {
        // A plain commit, so a tab tap that arrives after state is saved throws an
        // IllegalStateException instead of being dropped.
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.contentFragmentUser, fragment)
            .commit()
        // Clears all five icons, including the target. For example, tapping followers removes the
        // home tint here, and the next line then tints only the followers icon.
        for (id in listOf(R.id.imageViewHomeUser, R.id.imageViewMapUser, R.id.imageViewFollowingsUser, R.id.imageViewFollowersUser, R.id.imageViewMapPendingLocations)) {
            view?.findViewById<ImageView>(id)?.clearColorFilter()
        }
        view?.findViewById<ImageView>(icon)?.setColorFilter(Color.BLACK)
    }

}
