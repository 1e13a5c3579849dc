/*
 * Shows a two-column grid of saved locations, either the signed-in user's own or those of another
 * user whose id is passed in. onCreateView sets up the adapter and compares that id with the
 * current uid. It then observes either the ViewModel's own-user LiveData or its public-detail
 * LiveData, on the view lifecycle. Each emission stops and hides the shimmer placeholder and the
 * title, then replaces the adapter's data. alertDialog asks for confirmation before deleting a
 * location key from both the user's node and the root node.
 */
package com.belvaria.myfavoritelocations.menu.myprofile.followers

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.belvaria.myfavoritelocations.R
import com.belvaria.myfavoritelocations.extensions.gone
import com.belvaria.myfavoritelocations.menu.list.viewmodel.ViewModelListLocations
import com.belvaria.myfavoritelocations.models.ListLocations

class FragmenRecyclertListDetailLocations(iduser: String? = null) : Fragment() {
    /**
     * The constructor id is copied into the arguments Bundle under "id", and idDetail reads it
     * back from there on every access. A null id is stored as it is.
     */
    init { arguments = Bundle().apply { putString("id", iduser) } }


    private lateinit var adapter: AdapterListDetailFollower
    /**
     * Created on first use and scoped to this fragment, so both observe paths talk to the same
     * ViewModel instance.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(ViewModelListLocations::class.java)
    }
    var user = FirebaseAuth.getInstance().currentUser
    /**
     * Points at users/<uid> for the signed-in user. With nobody signed in, the !! throws while the
     * fragment is being constructed.
     */
    var database: DatabaseReference = FirebaseDatabase.getInstance().reference.child("users").child(user?.uid!!)
    /**
     * Root reference, used only to reach the top-level "localizaciones" node.
     */
    var databaseLocalizaciones: DatabaseReference = FirebaseDatabase.getInstance().reference
    val idDetail: String? get() = requireArguments().getString("id")
    private lateinit var shimmer_view_container: ShimmerFrameLayout
    lateinit var textViewTittleFragmentRecycler : TextView


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,): View? {
        val view = inflater.inflate(R.layout.fragment_recycler_list_detail_locations, container, false)


        shimmer_view_container = view.findViewById(R.id.shimmer_view_container)
        textViewTittleFragmentRecycler = view.findViewById(R.id.textViewTittleFragmentRecycler)
        gone(textViewTittleFragmentRecycler)

        // context!! needs the fragment to be attached, which is the case during onCreateView.
        adapter = AdapterListDetailFollower(context!!, idDetail)
        val recycleView = view.findViewById<RecyclerView>(R.id.recyclerViewLocations)
        recycleView.layoutManager = GridLayoutManager(context, 2)
        recycleView.adapter = adapter

        // A null idDetail never equals the signed-in uid, so it takes the public branch.
        if (idDetail == user?.uid) {
            observeDataUser()
            // If the LiveData holds no value yet, the placeholder and title are hidden right away
            // instead of waiting. The observer still fills the grid when data arrives.
            if (viewModel.dataListUser().value == null) {
                showNoLocation()
            }
        } else {
            observeData()
            if (viewModel.listDataDetailPublic(idDetail).value == null) {
                showNoLocation()
            }
        }

        return view

    }

    fun observeData() {
        shimmer_view_container.startShimmer()
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so the
        // handler never touches views from a destroyed layout.
        viewModel.listDataDetailPublic(idDetail).observe(viewLifecycleOwner, Observer<List<ListLocations>> {
            shimmer_view_container.stopShimmer()
            shimmer_view_container.hideShimmer()
            gone(shimmer_view_container)
            gone(textViewTittleFragmentRecycler)
            // Each emission swaps in the whole list and redraws the full grid, not just the
            // changed items.
            adapter.setListData(it)
            adapter.notifyDataSetChanged()
        })
    }

    fun observeDataUser() {
        shimmer_view_container.startShimmer()
        viewModel.dataListUser().observe(viewLifecycleOwner, Observer<List<ListLocations>> {
            shimmer_view_container.stopShimmer()
            shimmer_view_container.hideShimmer()
            gone(shimmer_view_container)
            gone(textViewTittleFragmentRecycler)
            adapter.setListData(it)
            adapter.notifyDataSetChanged()
        })
    }

    /**
     * Runs the same hiding steps as the observers but leaves the adapter alone, so the grid keeps
     * whatever it last showed.
     */
    fun showNoLocation() {
        gone(textViewTittleFragmentRecycler)
        shimmer_view_container.stopShimmer()
        shimmer_view_container.hideShimmer()
        gone(shimmer_view_container)
    }

    /**
     * Deletes the same key in two places: the user's own "localizaciones" node and the top-level
     * one. Both removals start independently, and the toast shows once the user's own entry is
     * gone.
     */
    fun alertDialog(context: Context, key: String) {
        // Nothing is deleted unless the positive button is tapped. Cancel only dismisses the
        // dialog.
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.alert_dialog_title))
            .setMessage(context.getString(R.string.alert_dialog_message_delete))
            .setPositiveButton(context.getString(R.string.alert_dialog_delete),
                DialogInterface.OnClickListener { dialog, which ->

                    database
                        .child("localizaciones")
                        .child(key)
                        .removeValue()
                        .addOnSuccessListener { Toast.makeText(context, context.getString(R.string.toast_delete_location), Toast.LENGTH_SHORT).show() }

                    databaseLocalizaciones.child("localizaciones").child(key).removeValue()
                })

            .setNegativeButton(context.getString(R.string.alert_dialog_cancel), DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
            })
            .show()
    }


}
