/*
 * Exposes the follower-detail operations to screens by passing each call to one
 * UseCaseActivityDetailUser held for the ViewModel's lifetime. Because of this, the LiveData
 * objects returned are that use case's shared fields, and they keep their last values across
 * calls. getLocationSaved is the only method that does more than forward. It copies each list the
 * use case publishes into a LiveData it creates for each call.
 */
package com.belvaria.myfavoritelocations

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.belvaria.myfavoritelocations.models.ListLocations

class ViewModelDetailFollower : ViewModel() {

    /**
     * Created together with the ViewModel, so the signed-in user's uid is captured at that point
     * and used by every call.
     */
    private val useCaseDetailFollower = UseCaseActivityDetailUser()

    fun getNameFollower(nombre: String?, idUser: String?): MutableLiveData<String> {
        return useCaseDetailFollower.getNameFollower(nombre, idUser)
    }

    fun getAliasFollower(nombre: String?, idUser: String?): MutableLiveData<String> {
        return useCaseDetailFollower.getAliasFollower(nombre, idUser)

    }

    fun getPhotoFollower(nombre: String?, idUser: String?): MutableLiveData<String> {
        return useCaseDetailFollower.getPhotoFollower(nombre, idUser)
    }

    fun getFollowing(id:String?):MutableLiveData<String>{
        return useCaseDetailFollower.getFollowing(id)
    }

    fun getFollowers(id:String?):MutableLiveData<String>{
        return useCaseDetailFollower.getFollowers(id)
    }

    fun getCountFollowers(id: String?):MutableLiveData<String>{
        return useCaseDetailFollower.getCountFollower(id)
    }
    fun getSubtractFollowers(id: String?):MutableLiveData<String>{
        return useCaseDetailFollower.getSubtractFollowers(id)
    }

    fun getLocationSaved(): LiveData<MutableList<ListLocations>> {
       val liveData = MutableLiveData<MutableList<ListLocations>>()
        // observeForever needs no lifecycle owner. The observer stays registered regardless of any
        // screen's lifecycle, and copies every republished list, including the first empty one,
        // into the returned LiveData.
        useCaseDetailFollower.getLocationSaved().observeForever {
            list->
            liveData.value = list
        }
        return liveData
    }

    fun saveFollower(idUser: String?){
        useCaseDetailFollower.saveFollower(idUser)
    }

}
