/*
 * Shows the signed-in user's locations in a vertical list, loaded through ViewModelListLocations.
 * onCreateView inflates the layout, hides the empty-list message and starts observing the view
 * model's data, then attaches the adapter and the pull-to-refresh handler. Each delivered list
 * stops the shimmer placeholder, goes to the adapter and ends any refresh. An empty result shows
 * the title text as a no-locations message.
 */
package com.belvaria.myfavoritelocations.menu.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.facebook.shimmer.ShimmerFrameLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.belvaria.myfavoritelocations.R
import com.belvaria.myfavoritelocations.extensions.gone
import com.belvaria.myfavoritelocations.extensions.visible
import com.belvaria.myfavoritelocations.maps.FragmentMapPublicLocationFollowings
import com.belvaria.myfavoritelocations.menu.list.viewmodel.ViewModelListLocations

class FragmentRecyclerHomeUser : Fragment() {

    var user: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    /**
     * Built when the fragment is constructed, so the !! on the uid needs a signed-in user at that
     * moment.
     */
    var database: DatabaseReference = FirebaseDatabase.getInstance().reference.child("users").child(user?.uid!!)

    private lateinit var shimmer_view_container: ShimmerFrameLayout
    lateinit var textViewTittleFragmentRecyclerLocations: TextView
    lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var adapter: AdapterListLocations
    private val viewModel: ViewModelListLocations by lazy {
        ViewModelProvider(this).get(ViewModelListLocations::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_recycler_home_user, container, false)

        shimmer_view_container = view.findViewById(R.id.shimmer_view_container)
        textViewTittleFragmentRecyclerLocations =
            view.findViewById(R.id.textViewTittleFragmentRecyclerLocations)
        gone(textViewTittleFragmentRecyclerLocations)

        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        // Runs before initViewRecycler sets the adapter; LiveData only delivers to an observer
        // once the fragment is started, so the adapter exists by the first callback.
        observeData()
        initViewRecycler(view)
        onSwipeRefreshLayout()
        return view
    }

    private fun initViewRecycler(view: View?) {
        adapter = AdapterListLocations(context!!)
        val recyclerView: RecyclerView? = view?.findViewById(R.id.recyclerViewLocations)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = adapter
    }

    private fun onSwipeRefreshLayout() {
        // Empties the adapter first so the refreshed list replaces the old rows instead of being
        // shown alongside them.
        swipeRefresh.setOnRefreshListener {
            swipeRefresh.isRefreshing = true
            (adapter.dataList as MutableList<*>).clear()
            adapter.notifyDataSetChanged()
            observeData()
            swipeRefresh.clearAnimation()
        }

    }

    fun observeData() {
        shimmer_view_container.startShimmer()
        // The fragment is the lifecycle owner, so callbacks stop when it is destroyed.
        viewModel.fetchListData().observe(this, Observer { item ->
            gone(textViewTittleFragmentRecyclerLocations)
            shimmer_view_container.stopShimmer()
            shimmer_view_container.hideShimmer()
            gone(shimmer_view_container)
            adapter.setListData(item)
            adapter.notifyDataSetChanged()
            swipeRefresh.isRefreshing = false
            // Checked after setListData so the message reflects the list the adapter now holds.
            if (adapter.dataList.size == 0) {
                showNoLocation()
            }
        })
    }

    fun showNoLocation() {
        // Also hides the shimmer, so the message can be shown on its own.
        visible(textViewTittleFragmentRecyclerLocations)
        shimmer_view_container.stopShimmer()
        shimmer_view_container.hideShimmer()
        gone(shimmer_view_container)
    }

    private fun showMap(v: View) {
        val fragmentMapPublicLocationFollowings = FragmentMapPublicLocationFollowings()
        // Swaps the map fragment into the R.id.content container in place of the current content.
        val fragmentTransaction = fragmentManager!!.beginTransaction()
        fragmentTransaction.replace(R.id.content, fragmentMapPublicLocationFollowings)
        fragmentTransaction.commit()
    }
}
