/*
 * Shows saved locations in a two-column grid, with a shimmer placeholder running until data
 * arrives. onCreateView hides the title text, builds the adapter with the id from the arguments
 * and starts observing the view model. Each emission stops and removes the shimmer, hides the
 * title and replaces the adapter's list. showNoLocation instead reveals the title while removing
 * the shimmer, and alertDialog asks for confirmation before deleting a saved entry from the
 * database.
 */
package com.belvaria.myfavoritelocations.menu.myprofile.followers

import android.app.AlertDialog
import android.content.Context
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
import com.google.firebase.database.FirebaseDatabase
import com.belvaria.myfavoritelocations.R
import com.belvaria.myfavoritelocations.ViewModelDetailFollower
import com.belvaria.myfavoritelocations.extensions.gone
import com.belvaria.myfavoritelocations.extensions.visible

class FragmentRecyclerLocationSave(idUser: String? = null) : Fragment() {
    /**
     * The id is kept in the arguments under "id", and idDetail reads it back without any
     * assertion, so it may be null.
     */
    init { arguments = Bundle().apply { putString("id", idUser) } }

    private lateinit var adapter: AdapterLocationsSave
    private lateinit var shimmer_view_container: ShimmerFrameLayout
    lateinit var textViewTittleFragmentRecycler : TextView

    var user = FirebaseAuth.getInstance().currentUser
    /**
     * Points at the signed-in user's node and is built at construction, so a signed-in user is
     * required; alertDialog deletes entries under it.
     */
    var database = FirebaseDatabase.getInstance().reference.child("users").child(user?.uid!!)
    var databaseLocalizaciones = FirebaseDatabase.getInstance().reference
    val idDetail get() = requireArguments().getString("id")
    /**
     * The view model is created lazily and scoped to this fragment; observeData is its first use.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(ViewModelDetailFollower::class.java) }

    /** INICIA EL FRAGMENT **/
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_recycler_list_detail_locations, container, false)
        // Must be looked up before observeData, which starts the shimmer on it.
        shimmer_view_container = view.findViewById(R.id.shimmer_view_container)

        /** RECYCLERVIEW ADAPTER Y LAYOUT SET **/
        textViewTittleFragmentRecycler = view.findViewById(R.id.textViewTittleFragmentRecycler)
        // The title stays hidden at start, and only showNoLocation makes it visible.
        textViewTittleFragmentRecycler.gone()

        // The adapter receives idDetail as given, null included.
        adapter = AdapterLocationsSave(context!!, idDetail)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerViewLocations)
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        recyclerView.adapter = adapter

        observeData()
        return view
    }


    /** OBSERVE DATA **/
    fun observeData(){
        // The shimmer runs from here until the first list arrives.
        shimmer_view_container.startShimmer()
        viewModel.getLocationSaved().observe(viewLifecycleOwner, Observer { dataList ->
            shimmer_view_container.stopShimmer()
            shimmer_view_container.hideShimmer()
            // gone removes the placeholder from the layout so the grid takes its space, and the
            // title is hidden again even if showNoLocation showed it earlier.
            shimmer_view_container.gone()
            textViewTittleFragmentRecycler.gone()
            adapter.setListData(dataList)
            adapter.notifyDataSetChanged()
        })
    }


    /**
     * Shows the title text and clears the shimmer without touching the adapter, so any rows
     * already shown stay in place.
     */
    fun showNoLocation(){
        textViewTittleFragmentRecycler.visible()
        shimmer_view_container.stopShimmer()
        shimmer_view_container.hideShimmer()
        shimmer_view_container.gone()
    }


    /** ALERT DIALOG PARA CONFIRMAR SI SE QUIERE BORRAR EL LUGAR **/
    fun alertDialog(context: Context, key: String){
        // On confirm, the entry is removed from the signed-in user's pendientes, not from
        // idDetail's. The toast shows once the removal has finished.
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.alert_dialog_title))
            .setMessage(context.getString(R.string.alert_dialog_message_delete))
            .setPositiveButton(context.getString(R.string.alert_dialog_delete)) { dialog, i->
                database.child("pendientes").child(key).removeValue()
                    .addOnSuccessListener { Toast.makeText(context, context.getString(R.string.toast_delete_location), Toast.LENGTH_SHORT).show() } }
            .setNegativeButton(context.getString(R.string.alert_dialog_cancel)) { dialog, i -> dialog.dismiss() }
            .show()
    }

}
