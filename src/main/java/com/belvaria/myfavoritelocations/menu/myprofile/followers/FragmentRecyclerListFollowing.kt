/*
 * Shows, in a vertical list, the users followed by the account whose id the fragment was created
 * with. onCreateView builds the adapter and list, then initialize picks the data source: the
 * signed-in user's own following list, or one fetched for another id. Every emission replaces the
 * adapter's whole list.
 */
package com.belvaria.myfavoritelocations.menu.myprofile.followers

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
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.belvaria.myfavoritelocations.R
import com.belvaria.myfavoritelocations.menu.myprofile.followers.recyclerview.AdapterFollowingUserProfile
import com.belvaria.myfavoritelocations.menu.myprofile.viewmodel.ViewModelMyProfile

class FragmentRecyclerListFollowing(idUser: String? = null) : Fragment() {
    /**
     * The id is stored in the arguments bundle under "id", where the id getter reads it back.
     */
    init { arguments = Bundle().apply { putString("id", idUser) } }

    private lateinit var adapter: AdapterFollowingUserProfile
    /**
     * Requires a non-null id in the arguments, because the non-null assertion throws on the first
     * read if none is stored.
     */
    val id: String get() = requireArguments().getString("id")!!

    var user = FirebaseAuth.getInstance().currentUser

    /**
     * This is built at construction, so the fragment can only be created while a user is signed
     * in.
     */
    var databaseUpPhoto = FirebaseDatabase.getInstance().reference.child("users").child(user!!.uid)
    var mStorage = FirebaseStorage.getInstance().reference

    /**
     * The view model is obtained lazily on first use in initialize, and it is scoped to this
     * fragment.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(ViewModelMyProfile::class.java) }

    /** INICIA EL FRAGMENT **/
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_recycler_list_followings_user, container, false)

        /** RECYCLERVIEW ADAPTER Y LAYOUT SET **/
        adapter = AdapterFollowingUserProfile(context!!)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerViewFollowersUserProfile)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        initialize(view)



        return view
    }


    fun initialize(v:View){
        /** OBSERVE DATA ACCORDING TO ID **/
        if(id == user?.uid){
            observeData()
        }else{
            observeDataId(id)
        }
    }

    /** OBSERVE DATA **/
    fun observeData(){
        // The observer is tied to viewLifecycleOwner, so updates stop once the view is destroyed,
        // and notifyDataSetChanged redraws every row.
        viewModel.followingUser.observe(viewLifecycleOwner, Observer { dataList ->
            adapter.setListData(dataList)
            adapter.notifyDataSetChanged()
        })
    }

    /** OBSERVE DATA DEL USUARIO CON EL ID DADO **/
    fun observeDataId(idUser : String){
        viewModel.getFollowingUserId(idUser).observe(viewLifecycleOwner, Observer { dataList ->
            adapter.setListData(dataList)
            adapter.notifyDataSetChanged()
        })
    }

}
