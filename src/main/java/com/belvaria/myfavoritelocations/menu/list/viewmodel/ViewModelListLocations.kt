/*
 * Supplies location lists and per-field location values to the UI by delegating to a single use
 * case. Each of the three list methods creates a fresh LiveData and mirrors the use case's
 * LiveData into it through a forever observer. The single-field getters pass their three
 * identifiers straight through and return whatever the use case returns.
 */
package com.belvaria.myfavoritelocations.menu.list.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.belvaria.myfavoritelocations.menu.list.network.UseCaseListLocations
import com.belvaria.myfavoritelocations.models.ListLocations

class ViewModelListLocations : ViewModel() {

    /**
     * One use-case instance is created with the ViewModel and shared by every method, so it lives
     * exactly as long as the ViewModel.
     */
    private val useCaseListLocations = UseCaseListLocations()

    fun dataListUser(): LiveData<List<ListLocations>>{
        val liveData = MutableLiveData<List<ListLocations>>()
        // observeForever is not bound to a lifecycle owner, so the copy keeps receiving values
        // even while no screen is observing it.
        useCaseListLocations.getListData().observeForever(Observer {
            liveData.value = it
        })
        // Each call returns a new LiveData with its own observer on the source, so calling this
        // twice yields two independent streams.
        return liveData
    }

    fun fetchListData(): LiveData<List<ListLocations>> {
        val mutableLiveData = MutableLiveData<List<ListLocations>>()
        // Same mirroring pattern as dataListUser, but sourced from the use case's map-list query.
        useCaseListLocations.showMapsListLocations().observeForever(Observer {
            mutableLiveData.value = it
        })
        return mutableLiveData
    }

    fun listDataDetailPublic(idDetail: String?): LiveData<List<ListLocations>>{
        val mutableLiveData = MutableLiveData<List<ListLocations>>()
        // idDetail is forwarded unchanged, including when it is null.
        useCaseListLocations.listDataDetailPublic(idDetail).observeForever(Observer {
            mutableLiveData.value = it
        })
        return mutableLiveData
    }

    fun getCountry(id: String?, nombre: String?, idLocation: String?):MutableLiveData<String>{
        // Returns the use case's MutableLiveData reference itself rather than a copy, so a caller
        // holding it can also set its value.
        return useCaseListLocations.getCountry(id,nombre, idLocation)
    }

    fun getCity(id: String?, nombre: String?, idLocation: String?):MutableLiveData<String>{
        return useCaseListLocations.getCity(id,nombre, idLocation)
    }

    fun getDescription(id: String?, nombre: String?, idLocation: String?):MutableLiveData<String>{
        return useCaseListLocations.getDescription(id,nombre,idLocation)
    }

    fun getDate(id: String?, nombre: String?, idLocation: String?):MutableLiveData<String>{
        return useCaseListLocations.getDate(id,nombre,idLocation)
    }

    fun getPhoto(id: String?, nombre: String?, idLocation: String?):MutableLiveData<String>{
        return useCaseListLocations.getPhoto(id,nombre, idLocation)
    }

    fun getLatitud(id: String?, nombre: String?, idLocation: String?): MutableLiveData<String>{
        return useCaseListLocations.getLatitud(id,nombre, idLocation)
    }

    fun getLongitud(id: String?, nombre: String?, idLocation: String?):MutableLiveData<String>{
        return useCaseListLocations.getLongitud(id,nombre, idLocation)
    }
}
