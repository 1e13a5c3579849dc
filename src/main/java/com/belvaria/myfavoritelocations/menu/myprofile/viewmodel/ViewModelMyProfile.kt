/*
 * Feeds profile data to the UI by passing every call to one UseCaseMyProfile instance. Name,
 * alias, mail, photo and the counts come back as the use case's own MutableLiveData, and the set*
 * methods only trigger the use case. Each list query wraps the use case's LiveData in a new
 * MutableLiveData and copies every value it emits through a permanent observer.
 */
package com.belvaria.myfavoritelocations.menu.myprofile.viewmodel

import android.widget.EditText
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.belvaria.myfavoritelocations.menu.myprofile.network.UseCaseMyProfile
import com.belvaria.myfavoritelocations.models.ListFollowingUser
import com.belvaria.myfavoritelocations.models.ListLocations
import com.belvaria.myfavoritelocations.models.ListSearchFollowers

class ViewModelMyProfile: ViewModel() {
    /**
     * Built together with the ViewModel, so one use case lives as long as this ViewModel and
     * serves all the getters and setters below.
     */
    private val useCaseMyProfile: UseCaseMyProfile = UseCaseMyProfile()

    /**
     * This getter makes no copy, so observers of name get the use case's own updates directly.
     */
    val name: MutableLiveData<String> get() {
        return useCaseMyProfile.getName()
    }

    /**
     * Takes no argument, so the value written and its destination depend only on the use case.
     */
    fun setName(){
        useCaseMyProfile.setName()
    }

    val aliasUser: MutableLiveData<String> get() {
        return useCaseMyProfile.getAliasUser()
    }

    fun getMail(): MutableLiveData<String>{
        return useCaseMyProfile.getMail()
    }

    fun setMail(){
        useCaseMyProfile.setMail()
    }

    val photo: MutableLiveData<String> get() {
        return useCaseMyProfile.getPhoto()
    }

    fun setPhoto(){
        useCaseMyProfile.setPhoto()
    }

    val countLocations: MutableLiveData<String> get() {
        return useCaseMyProfile.getCountLocations()
    }

    val countPendingLocation: MutableLiveData<String> get() {
        return useCaseMyProfile.getCountPendingLocation()
    }

    val countFollowers: MutableLiveData<String> get() {
        return useCaseMyProfile.getCountFollowers()
    }

    val countFollowings: MutableLiveData<String> get() {
        return useCaseMyProfile.getCountFollowings()
    }

    /**
     * Each call makes a new MutableLiveData and adds another observer to the use case's followers
     * source, so two calls return two separate streams fed by the same source.
     */
    fun getFollowersUser(): LiveData<MutableList<ListFollowingUser>>{
        val data: MutableLiveData<MutableList<ListFollowingUser>> = MutableLiveData()
        // observeForever needs no LifecycleOwner, so the observer stays registered after the
        // screen stops, and it must be called on the main thread.
        useCaseMyProfile.getFollowersUser().observeForever(object : Observer<MutableList<ListFollowingUser>>{
                override fun onChanged(t: MutableList<ListFollowingUser>?) {
                    // A null emission is passed on as null, so code reading the returned LiveData
                    // has to handle that case.
                    data.value = t }
            })
        return data
    }

    /**
     * Because this is a getter, every read of followingUser builds a fresh LiveData and another
     * observer, so two reads return different objects.
     */
    val followingUser: LiveData<MutableList<ListFollowingUser>> get() {
        val data: MutableLiveData<MutableList<ListFollowingUser>> = MutableLiveData()
        useCaseMyProfile.getFollowingUser().observeForever(object : Observer<MutableList<ListFollowingUser>>{
            override fun onChanged(t: MutableList<ListFollowingUser>?) {
                data.value = t }
        })
        return data
    }

    /**
     * The EditText itself, not a String, goes to the use case, and matches come back through the
     * returned LiveData once for each emission of the use case's source.
     */
    fun getSearchUsers(edit: EditText): LiveData<MutableList<ListSearchFollowers>>{
        val data: MutableLiveData<MutableList<ListSearchFollowers>> = MutableLiveData()
        useCaseMyProfile.getSearchUsers(edit).observeForever(object : Observer<MutableList<ListSearchFollowers>>{
            override fun onChanged(t: MutableList<ListSearchFollowers>?) {
                data.value = t }
        })
        return data
    }

    fun getSearchCities(edit: EditText): LiveData<MutableList<ListLocations>>{
        val data: MutableLiveData<MutableList<ListLocations>> = MutableLiveData()
        useCaseMyProfile.getSearchCities(edit).observeForever(object : Observer<MutableList<ListLocations>>{
            override fun onChanged(t: MutableList<ListLocations>?) {
                data.value = t }
        })
        return data
    }

    fun getSearchLocations(edit: EditText): LiveData<MutableList<ListLocations>>{
        val data: MutableLiveData<MutableList<ListLocations>> = MutableLiveData()
        useCaseMyProfile.getSearchLocations(edit).observeForever(object : Observer<MutableList<ListLocations>>{
            override fun onChanged(t: MutableList<ListLocations>?) {
                data.value = t }
        })
        return data
    }

    /**
     * Uses the same wrapping as the lists above, keyed by idUser, with a new LiveData and observer
     * for each call.
     */
    fun getFollowingUserId(idUser: String): LiveData<MutableList<ListFollowingUser>>{
        val data: MutableLiveData<MutableList<ListFollowingUser>> = MutableLiveData()
        useCaseMyProfile.getFollowingUserId(idUser).observeForever(object : Observer<MutableList<ListFollowingUser>>{
            override fun onChanged(t: MutableList<ListFollowingUser>?) {
                data.value = t }
        })
        return data
    }

    fun getFollowersUserId(idUser: String): LiveData<MutableList<ListFollowingUser>>{
        val data: MutableLiveData<MutableList<ListFollowingUser>> = MutableLiveData()
        useCaseMyProfile.getFollowersUserId(idUser).observeForever(object : Observer<MutableList<ListFollowingUser>>{
            override fun onChanged(t: MutableList<ListFollowingUser>?) {
                data.value = t }
        })
        return data
    }
}
