/*
 * Lists the signed-in user's saved locations and lets the user delete one from the Firebase
 * Realtime Database. onCreateView inflates the layout, connects a RecyclerView to
 * AdapterRecyclerListUser and calls observeData, which shows a shimmer placeholder until
 * ViewModelListLocations first emits the list. onStart shows the action bar with its title, and
 * onDestroy hides it again, so the host must be an AppCompatActivity. alertDialog asks for
 * confirmation before it removes an entry under this user's node.
 */
package com.belvaria.myfavoritelocations.menu.myprofile

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.belvaria.myfavoritelocations.R
import com.belvaria.myfavoritelocations.menu.list.viewmodel.ViewModelListLocations

class FragmentRecyclerListUser() : Fragment(){
    lateinit var textViewTittleFragmentRecycler : TextView
    private val viewModel : ViewModelListLocations by lazy {
        ViewModelProvider(this).get(ViewModelListLocations::class.java)
    }
    private lateinit var shimmer_view_container: ShimmerFrameLayout
    private lateinit var adapter: AdapterRecyclerListUser
    var user : FirebaseUser? = FirebaseAuth.getInstance().currentUser
    /**
     * Built when the fragment is constructed. The !! throws if no user is signed in at that
     * moment, so the fragment must only be created after login. It points at users/<uid>, the
     * parent of the localizaciones entries that alertDialog deletes.
     */
    var database : DatabaseReference = FirebaseDatabase.getInstance().reference.child("users").child(user?.uid!!)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_recycler_list_detail_locations, container, false)
        shimmer_view_container = root.findViewById(R.id.shimmer_view_container)
        textViewTittleFragmentRecycler= root.findViewById(R.id.textViewTittleFragmentRecycler)
        adapter = AdapterRecyclerListUser(context!!)
        val recyclerView = root.findViewById<RecyclerView>(R.id.recyclerViewLocations)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        // Must run after shimmer_view_container, textViewTittleFragmentRecycler and adapter are
        // assigned, because the observer uses all three.
        observeData()
        return root
    }

    override fun onStart() {
        super.onStart()
        (context as AppCompatActivity).supportActionBar?.show()
        (context as AppCompatActivity).supportActionBar?.setTitle("Mis lugares")
    }

    override fun onDestroy() {
        super.onDestroy()
        (context as AppCompatActivity).supportActionBar?.hide()
    }

    fun observeData(){
        shimmer_view_container.startShimmer()
        // The fragment itself is the lifecycle owner. Each emission replaces the adapter's whole
        // list and redraws every row. The first emission also removes the shimmer and the title
        // text for good, since nothing here makes them visible again.
        viewModel.dataListUser().observe(this, Observer { it ->
            shimmer_view_container.stopShimmer()
            shimmer_view_container.hideShimmer()
            shimmer_view_container.visibility = View.GONE
            textViewTittleFragmentRecycler.visibility = View.GONE
           adapter.setListData(it)
            adapter.notifyDataSetChanged()
        })
    }

    fun alertDialog(context: Context, key : String){
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle("¿Desea borrar esta localización?")
        dialog.setMessage("Se borrará todo el contenido que contenga")
        dialog.setPositiveButton(
            "Borrar", { dialogInterface: DialogInterface, i: Int -> database.child("localizaciones").child(key).removeValue()
                .addOnSuccessListener { Toast.makeText(context, "Localización borrada", Toast.LENGTH_SHORT).show() } })
        dialog.setNegativeButton(
            "Cancelar", { dialogInterface: DialogInterface, i: Int -> dialogInterface.dismiss() })
        dialog.show()
    }
}
