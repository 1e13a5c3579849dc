/*
 * Lets the user search people, cities or locations from one screen: a spinner picks the category,
 * which attaches the matching adapter to a single RecyclerView and rebinds the search icon's click
 * handler to the matching ViewModelMyProfile query. Results come back as LiveData observed with
 * the activity as owner, and each emission is handed to the attached adapter and the list redrawn.
 * The three adapters are shared by every handler, so switching category empties the other two
 * lists and the text field, and onResume and onDestroy empty all of them. The adapters must exist
 * before any selection callback runs, which onStart sees to.
 */
package com.belvaria.myfavoritelocations

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvaria.myfavoritelocations.menu.myprofile.viewmodel.ViewModelMyProfile

class ActivitySearchUser : AppCompatActivity() {

    /**
     * Its isInitialized check in onStart serves as the marker that all three adapters have been
     * created.
     */
    lateinit var adapter: AdapterSearchFollowers
    lateinit var adapterCities: AdapterSearch
    lateinit var adapterLocations: AdapterSearchLocations
    lateinit var editTextSearchFollowers: EditText
    lateinit var spinnerSelection: Spinner
    lateinit var imageViewSearchHeadboard: ImageView
    /**
     * Created on first access and scoped to this activity, so every search handler below queries
     * the same ViewModel instance.
     */
    private val viewModel : ViewModelMyProfile by lazy { ViewModelProvider(this).get(ViewModelMyProfile::class.java)}


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_user)
        supportActionBar?.hide()

        // Index 0 is a prompt entry, and indexes 1 to 3 match the when branches in
        // selectSpinnerSearch.
        val arraySearch = arrayOf(getString(R.string.select_item_search), getString(R.string.person), getString(R.string.city), getString(R.string.location))
        val recyclerViewSearchFollowers = findViewById<RecyclerView>(R.id.rvSearchFollowers)
        editTextSearchFollowers = findViewById(R.id.editTextSearchFollowers)
        imageViewSearchHeadboard = findViewById(R.id.imageViewSearchHeadboard)
        spinnerSelection = findViewById(R.id.cmbOpciones)
        val adapterSpinner = ArrayAdapter(this, android.R.layout.simple_spinner_item, arraySearch)
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerSelection.adapter = adapterSpinner
        // This only installs the listener; the adapters that the listener uses are not built until
        // onStart.
        selectSpinnerSearch(recyclerViewSearchFollowers)
    }

    override fun onStart() {
        super.onStart()
        // These are built on the first start only: the list and the search icon keep using the
        // same instances when the screen is shown again.
        if (!::adapter.isInitialized) {
            adapter = AdapterSearchFollowers(this)
            adapterCities = AdapterSearch(this)
            adapterLocations = AdapterSearchLocations(this)
        }
        // Moves the spinner back to the prompt entry, which no when branch handles, so the list
        // and the search icon's handler are left as they were until a category is picked again.
        spinnerSelection.setSelection(0)

    }

    override fun onResume() {
        super.onResume()
        // Each visit starts with an empty query and empty result lists; only the adapter currently
        // attached to the RecyclerView is notified, since the others are not on screen.
        editTextSearchFollowers.text.clear()
        adapter.dataList.clear()
        adapterCities.dataList.clear()
        adapterLocations.dataList.clear()
        findViewById<RecyclerView>(R.id.rvSearchFollowers).adapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        editTextSearchFollowers.text.clear()
        adapter.dataList.clear()
        adapterCities.dataList.clear()
        adapterLocations.dataList.clear()
    }

    private fun selectSpinnerSearch(recyclerView: RecyclerView) {
        spinnerSelection.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Each branch clears the text and the other two adapters' lists, attaches its
                    // own adapter and rebinds the search icon, while position 0 does nothing. For
                    // example, picking City (2) shows adapterCities in a two-column grid, whereas
                    // Person (1) uses a single-column LinearLayoutManager.
                    when (position) {
                        1 -> {
                            editTextSearchFollowers.text.clear()
                            adapterCities.dataList.clear()
                            adapterLocations.dataList.clear()
                            recyclerView.adapter = adapter
                            initViewModel()
                            recyclerView.layoutManager = LinearLayoutManager(this@ActivitySearchUser)
                        }
                        2 -> {
                            editTextSearchFollowers.text.clear()
                            adapter.dataList.clear()
                            adapterLocations.dataList.clear()
                            recyclerView.adapter = adapterCities
                            initViewModelCity()
                            recyclerView.layoutManager = GridLayoutManager(this@ActivitySearchUser, 2)
                        }
                        3 -> {
                            editTextSearchFollowers.text.clear()
                            adapter.dataList.clear()
                            adapterCities.dataList.clear()
                            recyclerView.adapter = adapterLocations
                            initViewModelCountry()
                            recyclerView.layoutManager = GridLayoutManager(this@ActivitySearchUser, 2)
                        }

                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
    }

    fun initViewModel() {

        // A view holds one click listener, so this replaces whatever handler another category set
        // earlier.
        imageViewSearchHeadboard.setOnClickListener {
            // Only the person search refuses an empty query; the city and location handlers send
            // it as it is.
            if (editTextSearchFollowers.text.isEmpty()) {

                Toast.makeText(this,
                    "Introduce un nombre para poder buscar",
                    Toast.LENGTH_SHORT).show()
            }else{
                // Empties the old results before the new query's LiveData delivers its list.
                adapter.dataList.clear()
                // The EditText itself is passed, so the ViewModel reads its text; each emission
                // goes to setListData and the whole list is redrawn.
                viewModel.getSearchUsers(editTextSearchFollowers).observe(this, Observer { userList ->
                    adapter.setListData(userList)
                    adapter.notifyDataSetChanged()
                })
            }

        }

    }

    fun initViewModelCity() {

        imageViewSearchHeadboard.setOnClickListener {
            adapterCities.dataList.clear()
            // Same flow as the person search but with no empty-text check; results fill the
            // two-column grid.
            viewModel.getSearchCities(editTextSearchFollowers).observe(this, Observer { citiesList ->
                adapterCities.setListData(citiesList)
                adapterCities.notifyDataSetChanged()
            })
        }

    }

    fun initViewModelCountry() {

        imageViewSearchHeadboard.setOnClickListener {
            adapterLocations.dataList.clear()
            // Despite the method's name, this runs getSearchLocations and fills adapterLocations.
            viewModel.getSearchLocations(editTextSearchFollowers).observe(this, Observer { locationList ->
                adapterLocations.setListData(locationList)
                adapterLocations.notifyDataSetChanged()
            })
        }

    }

}
