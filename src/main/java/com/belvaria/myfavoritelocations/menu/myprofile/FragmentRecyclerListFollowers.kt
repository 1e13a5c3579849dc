/*
 * Lists followers in a RecyclerView: either the signed-in user's own followers or those of another
 * user given by id. The id is stored in the fragment arguments. onCreateView wires the adapter and
 * then calls initialize, which picks which ViewModel source to observe. Each list that is emitted
 * replaces the adapter's data.
 */
package com.belvaria.myfavoritelocations.menu.myprofile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.belvaria.myfavoritelocations.R
import com.belvaria.myfavoritelocations.menu.myprofile.followers.recyclerview.AdapterFollowingUserProfile
import com.belvaria.myfavoritelocations.menu.myprofile.viewmodel.ViewModelMyProfile

class FragmentRecyclerListFollowers(id: String? = null) : Fragment() {
    /**
     * Kept in the arguments Bundle, which the framework saves and restores together with the
     * fragment.
     */
    init { arguments = Bundle().apply { putString("id", id) } }
    /**
     * Throws when no id was passed, because the default null is stored and the !! rejects it on
     * access.
     */
    val id: String get() = requireArguments().getString("id")!!

    var user: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    var mStorage: StorageReference = FirebaseStorage.getInstance().reference
    private lateinit var adapter: AdapterFollowingUserProfile

    private val viewModel by lazy { ViewModelProvider(this).get(ViewModelMyProfile::class.java) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_recycler_list_followers_user, container, false)

        adapter = AdapterFollowingUserProfile(context!!)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerViewFollowingUserProfile)!!
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        initialize(view)

        return view
    }

    fun initialize(v: View) {
        // The signed-in user's own followers, or those of the given user
        if(id == user?.uid) {
            this.observeData()
        }
        else {
            this.observeDataId(id)
        }
    }

    fun observeData() {
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so the
        // adapter is not fed after its RecyclerView is gone.
        viewModel.getFollowersUser().observe(viewLifecycleOwner, Observer { list ->
            this.adapter.setListData(list)
            // Rebinds every row on each emission instead of computing item-level changes.
            this.adapter.notifyDataSetChanged()
        })
    }

    fun observeDataId(idUser: String) {
        viewModel.getFollowersUserId(idUser).observe(viewLifecycleOwner, Observer { list ->
            this.adapter.setListData(list)
            this.adapter.notifyDataSetChanged()
        })
    }

}
