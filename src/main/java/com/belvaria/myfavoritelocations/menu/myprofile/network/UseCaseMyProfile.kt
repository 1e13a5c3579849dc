/*
 * Loads the signed-in user's profile, counters, follower lists and search results from the "users"
 * tree of Firebase Realtime Database, and hands each result back as LiveData that is filled in
 * later by a listener callback. Profile fields and counters come from scanning every user node for
 * the one whose "correo" equals the auth email, and they write into shared LiveData fields. The
 * follower and following lists first read a node of ids and then fetch each referenced user node
 * separately. The two location searches walk every user's "localizaciones" and both fill the same
 * private list. A signed-in user must exist before the class is built.
 */
package com.belvaria.myfavoritelocations.menu.myprofile.network

import android.widget.EditText
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.belvaria.myfavoritelocations.models.ListFollowingUser
import com.belvaria.myfavoritelocations.models.ListLocations
import com.belvaria.myfavoritelocations.models.ListSearchFollowers
import java.util.ArrayList

class UseCaseMyProfile {
    /**
     * Captured once at construction, so every method compares against this same user's email and
     * uid for the object's lifetime.
     */
    val user = FirebaseAuth.getInstance().currentUser
    /**
     * The !! makes construction throw a NullPointerException when nobody is signed in, so callers
     * must create this object only after sign-in.
     */
    var databasePhotoMyProfile = FirebaseDatabase.getInstance().reference.child("users").child(user!!.uid)
    /**
     * Root holding one child per user, keyed by uid; the scans and the per-id lookups all start
     * here.
     */
    var databaseSearchFollowers= FirebaseDatabase.getInstance().reference.child("users")

    /**
     * These holders are created once per instance and returned by the matching getters, so
     * repeated calls write into the same LiveData and every observer of it sees the newest value.
     */
    var nombre = MutableLiveData<String>()
    var correo = MutableLiveData<String>()
    var foto = MutableLiveData<String>()
    var alias = MutableLiveData<String>()

    /**
     * Counters are kept as text: a node with 3 children is published as "3".
     */
    var seguidores = MutableLiveData<String>()
    var seguidos = MutableLiveData<String>()
    var localizaciones = MutableLiveData<String>()
    var pendientes = MutableLiveData<String>()

    /**
     * Shared by getSearchCities and getSearchLocations; each of them replaces it at the start of
     * its top-level read.
     */
    private var arrayListPublicLocations = ArrayList<ListLocations>()

    //Obtenemos el nombre del usuario
    fun getName(): MutableLiveData<String> {

        // A single read of the whole "users" node, scanned in key order until a node's "correo"
        // matches the auth email. If no node matches, nombre is never assigned and observers
        // receive nothing.
        databaseSearchFollowers.addListenerForSingleValueEvent(object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (ds in dataSnapshot.children) {
                    val email:String = ds.child("correo").value.toString()
                    if (email == user?.email){
                        // A missing "nombre" field reads as null, and toString turns that into the
                        // text "null".
                        val valueName = ds.child("nombre").value.toString()
                        // Assigning value directly relies on the callback running on the main
                        // thread, which is where Firebase delivers listener events.
                        nombre.value = valueName
                        // Stops at the first match, so if two nodes share an email, the one with
                        // the lower key wins.
                        break
                    }
                }
            }
            // Read errors are ignored, so the LiveData simply stays without a value.
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
        // Returned before the read finishes; the value arrives when onDataChange runs.
        return nombre
    }

    //Obtenemos el alias del usuario
    fun getAliasUser(): MutableLiveData<String> {

        // Same lookup as getName, but takes the "alias" field of the matching node.
        databaseSearchFollowers.addListenerForSingleValueEvent(object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (ds in dataSnapshot.children) {
                    val email:String = ds.child("correo").value.toString()
                    if (email == user?.email){
                        val valueAlias = ds.child("alias").value.toString()
                        alias.value = valueAlias
                        break
                    }
                }
            }
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
        return alias
    }

    //Obtenemos el correo del usuario
    fun getMail(): MutableLiveData<String> {
        // Taken synchronously from the auth user with no database read; it is null if the account
        // has no email.
        correo.value = user?.email
        return correo
    }

    //Obtenemos el photo del usuario
    fun getPhoto(): MutableLiveData<String> {

        // Same lookup as getName, but takes the "foto" field.
        databaseSearchFollowers.addListenerForSingleValueEvent(object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (ds in dataSnapshot.children) {
                    val email:String = ds.child("correo").value.toString()
                    if (email == user?.email){
                        val valuePhoto = ds.child("foto").value.toString()
                        foto.value = valuePhoto
                        break
                    }
                }
            }
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
        return foto
    }

    //Obtenemos el contador de localizaciones pendientes
    fun getCountPendingLocation(): MutableLiveData<String>{

        // A persistent listener: it re-runs the full scan whenever anything under "users" changes,
        // so the counter stays live. Nothing here removes it, so each call adds another listener.
        databaseSearchFollowers
            .addValueEventListener(object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    for (ds in dataSnapshot.children) {
                        val email:String = ds.child("correo").value.toString()
                        if (email == user?.email){
                            // childrenCount counts only direct children; a missing "pendientes"
                            // node gives 0 and publishes "0".
                            val valuePending = ds.child("pendientes").childrenCount
                            pendientes.value = "$valuePending"
                            break
                        }
                    }
                }
                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        return pendientes
    }

    //Obtenemos el contador de localizaciones
    fun getCountLocations(): MutableLiveData<String>{

        // Same live scan as getCountPendingLocation, counting the children of "localizaciones".
        databaseSearchFollowers
            .addValueEventListener(object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    for (ds in dataSnapshot.children) {
                        val email:String = ds.child("correo").value.toString()
                        if (email == user?.email){
                            val valueLocations = ds.child("localizaciones").childrenCount
                            localizaciones.value = "$valueLocations"
                            break
                        }
                    }
                }
                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        return localizaciones
    }

    //Obtenemos el contador de seguidores
    fun getCountFollowers(): MutableLiveData<String>{

        // Same live scan, counting the children of "seguidores".
        databaseSearchFollowers
            .addValueEventListener(object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    for (ds in dataSnapshot.children) {
                        val email:String = ds.child("correo").value.toString()
                        if (email == user?.email){
                            val valueFollowers = ds.child("seguidores").childrenCount
                            seguidores.value = "$valueFollowers"
                            break
                        }
                    }
                }
                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        return seguidores
    }

    //Obtenemos el contador de seguidos
    fun getCountFollowings(): MutableLiveData<String>{

        // Same live scan, counting the children of "seguidos".
        databaseSearchFollowers
            .addValueEventListener(object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    for (ds in dataSnapshot.children) {
                        val email:String = ds.child("correo").value.toString()
                        if (email == user?.email){
                            val valueFollowings = "${ds.child("seguidos").childrenCount}"
                            seguidos.value = valueFollowings
                            break
                        }
                    }
                }
                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        return seguidos
    }

    //Cargamos los usuarios que tenemos como seguidores
    fun getFollowersUser(): LiveData<MutableList<ListFollowingUser>> {

        // Unlike the profile fields, each call creates a fresh LiveData, so separate callers do
        // not share results.
        val followerData = MutableLiveData<MutableList<ListFollowingUser>>()
        // Listens continuously to the current user's "seguidores" child, where each entry stores
        // in "id" the uid of another user node.
        databasePhotoMyProfile.child("seguidores").addValueEventListener(object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                // When the node does not exist, nothing is posted, so observers keep whatever
                // value they last had.
                if (dataSnapshot.exists()) {
                    val dataFollow = ArrayList<ListFollowingUser>()
                    for (ds in dataSnapshot.children) {
                        // A missing "id" renders as the text "null"; the length check only skips
                        // an id that is empty.
                        val idUser = "${ds.child("id").value}"
                        if (idUser.length > 0) {
                            // One single-value read per id. These reads finish asynchronously and
                            // in no guaranteed order, so the list order can differ from the order
                            // of the ids.
                            databaseSearchFollowers.child(idUser).addListenerForSingleValueEvent(object: ValueEventListener{
                                override fun onDataChange(snapshot: DataSnapshot) {
                                    // A user node with no data (a deleted account) is skipped.
                                    val userData = snapshot.getValue(ListFollowingUser::class.java) ?: return
                                    dataFollow.add(userData)
                                    // The published value is this read's dataFollow list itself. It
                                    // is posted again after each user resolves, so observers can
                                    // see the list grow one entry at a time.
                                    followerData.value = dataFollow

                                }
                                override fun onCancelled(error: DatabaseError) {
                                }
                            })
                        }
                        dataFollow.clear()
                    }

                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })

        return followerData
    }

    //Cargamos los usuarios que tenemos como seguidos
    fun getFollowingUser(): LiveData<MutableList<ListFollowingUser>>{

        // Fresh LiveData per call, holding users resolved from the ids under "seguidos".
        val followingData = MutableLiveData<MutableList<ListFollowingUser>>()
        // Mirrors getFollowersUser but reads "seguidos", into a list of its own.
        databasePhotoMyProfile.child("seguidos").addValueEventListener(object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                if (dataSnapshot.exists()) {
                    val dataFollow = ArrayList<ListFollowingUser>()
                    for (ds in dataSnapshot.children) {
                        val idUser = "${ds.child("id").value}"
                        if (idUser.length > 0) {
                            databaseSearchFollowers.child(idUser).addListenerForSingleValueEvent(object: ValueEventListener{
                                override fun onDataChange(snapshot: DataSnapshot) {
                                    val userData = snapshot.getValue(ListFollowingUser::class.java) ?: return
                                    dataFollow.add(userData)
                                    followingData.value = dataFollow
                                }
                                override fun onCancelled(error: DatabaseError) {
                                }
                            })
                        }
                        dataFollow.clear()
                    }

                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
        return followingData
    }

    //Buscador de seguidores, para añadir a seguir
    fun getSearchUsers(edit: EditText?): LiveData<MutableList<ListSearchFollowers>>{

        // A fresh holder per search, so results from different queries never mix.
        val searchData = MutableLiveData<MutableList<ListSearchFollowers>>()
        // startAt and endAt bound the "alias" order to the aliases that begin with the lowercased
        // text, up to 50 users. With aliases "ana", "bob" and "carla", typing "b" yields "bob". A
        // null field becomes the text "null".
        val query = databaseSearchFollowers.orderByChild("alias").startAt("${edit?.text}".lowercase())
            .endAt("${edit?.text}".lowercase() + "\uf8ff").limitToFirst(50)

        // The query runs once; later changes to matching users are not pushed.
        query.addListenerForSingleValueEvent(object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                // If no alias falls in the range, nothing is posted and an earlier result, if any,
                // stays on screen.
                if (dataSnapshot.exists()) {
                    val searchUser = mutableListOf<ListSearchFollowers>()
                    for (ds in dataSnapshot.children) {
                        val userData = ds.getValue(ListSearchFollowers::class.java)!!
                        searchUser.add(userData)
                    }
                    // Posted once, after every matching child has been converted.
                    searchData.value = searchUser
                }
            }
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
        return searchData
    }

    //Buscador de ciudades en las localizaciones públicas de los usuarios
    fun getSearchCities(edit: EditText?): LiveData<MutableList<ListLocations>>{

        // A fresh LiveData per call, but the list it receives is the shared
        // arrayListPublicLocations.
        val searchCity = MutableLiveData<MutableList<ListLocations>>()
        // Reads all user nodes once, then starts a separate read of each user's "localizaciones"
        // child; results therefore arrive user by user.
        databaseSearchFollowers.addListenerForSingleValueEvent(object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A new list per search, so a later search does not append to the entries of an
                // earlier one. Per-user callbacks add to whatever list the field holds when they
                // run.
                arrayListPublicLocations = ArrayList()
                for (ds in dataSnapshot.children) {
                    val idUser = "${ds.child("id").value}"
                    if (idUser != user?.uid || idUser == user!!.uid){
                        databaseSearchFollowers.child(idUser).child("localizaciones").addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                for (ds in dataSnapshot.children) {
                                    // Matches if the lowercased city contains the lowercased text,
                                    // or if the raw city contains the raw text. For example, the
                                    // city "Sevilla" with the typed text "SEV" becomes "sevilla"
                                    // containing "sev" and matches. Empty text matches every city,
                                    // because contains("") is true.
                                    val ciudad = "${ds.child("ciudad").value}".lowercase()
                                    val ciudadMayus = "${ds.child("ciudad").value}"
                                    val privada = "${ds.child("privada").value}"
                                    if (ciudad.contains("${edit?.text}".lowercase()) || ciudadMayus.contains("${edit?.text}")){
                                        // Only entries whose "privada" field is exactly "no" are
                                        // kept; a missing field reads as "null" and is excluded.
                                        if(privada == "no"){
                                            val locationCity = ds.getValue(ListLocations::class.java)!!
                                            arrayListPublicLocations.add(locationCity)
                                        }
                                    }
                                }
                                // Posted after each user's locations are checked, so the list
                                // grows as the users' reads complete. It is posted even when that
                                // user added nothing.
                                searchCity.value = arrayListPublicLocations
                            }

                            override fun onCancelled(error: DatabaseError) {
                            }

                        })

                    }
                }
            }
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
        return searchCity
    }

    //Buscador de localizaciones públicas por nombre
    fun getSearchLocations(edit: EditText?): LiveData<MutableList<ListLocations>>{

        // Same flow as getSearchCities, but it matches the text against each location's "nombre"
        // instead of "ciudad".
        val searchLoc = MutableLiveData<MutableList<ListLocations>>()
        databaseSearchFollowers.addListenerForSingleValueEvent(object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                arrayListPublicLocations = ArrayList()
                for (ds in dataSnapshot.children) {
                    val idUser = "${ds.child("id").value}"
                    if (idUser != user?.uid || idUser == user!!.uid){
                        databaseSearchFollowers.child(idUser).child("localizaciones").addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                for (ds in dataSnapshot.children) {
                                    // Case-insensitive match on the name: with the name "Playa
                                    // Azul" and the text "azul", "playa azul" contains "azul".
                                    val loc = "${ds.child("nombre").value}".lowercase()
                                    val locMayus = "${ds.child("nombre").value}"
                                    val privada = "${ds.child("privada").value}"
                                    if (loc.contains("${edit?.text}".lowercase()) || locMayus.contains("${edit?.text}")){
                                        // Private locations are filtered out just as in the city
                                        // search.
                                        if(privada == "no"){
                                            val location = ds.getValue(ListLocations::class.java)!!
                                            arrayListPublicLocations.add(location)
                                        }
                                    }
                                }
                                // Shares arrayListPublicLocations with the city search; each
                                // per-user callback posts the accumulated list.
                                searchLoc.value = arrayListPublicLocations
                            }

                            override fun onCancelled(error: DatabaseError) {
                            }

                        })

                    }
                }
            }
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
        return searchLoc
    }

    //Cargamos los usuarios seguidos por el usuario indicado
    fun getFollowingUserId(idUser: String?): LiveData<MutableList<ListFollowingUser>>{

        // Same flow as getFollowingUser, but for the given uid; a null idUser is rendered as the
        // path segment "null".
        val followingDataId = MutableLiveData<MutableList<ListFollowingUser>>()
        // A persistent listener on that user's "seguidos", so the list is rebuilt whenever that
        // user follows or unfollows someone.
        databaseSearchFollowers.child("${idUser}").child("seguidos").addValueEventListener(object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                if (dataSnapshot.exists()) {
                    val dataFollow = ArrayList<ListFollowingUser>()
                    for (ds in dataSnapshot.children) {
                        val idUserUid = "${ds.child("id").value}"
                        if (idUserUid.length > 0) {
                            // Each followed uid is looked up once under "users"; a uid with no
                            // node is skipped by the elvis return.
                            databaseSearchFollowers.child(idUserUid).addListenerForSingleValueEvent(object: ValueEventListener{
                                override fun onDataChange(snapshot: DataSnapshot) {
                                    val userData = snapshot.getValue(ListFollowingUser::class.java) ?: return
                                    dataFollow.add(userData)
                                    followingDataId.value = dataFollow

                                }
                                override fun onCancelled(error: DatabaseError) {
                                }
                            })
                        }
                        dataFollow.clear()
                    }

                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
        return followingDataId
    }

    //Cargamos los seguidores del usuario indicado
    fun getFollowersUserId(idUser: String?): LiveData<MutableList<ListFollowingUser>> {

        // Same flow as getFollowersUser, applied to the "seguidores" of the user whose uid is
        // passed in.
        val followerDataId = MutableLiveData<MutableList<ListFollowingUser>>()
        databaseSearchFollowers.child("${idUser}").child("seguidores").addValueEventListener(object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                if (dataSnapshot.exists()) {
                    val dataFollow = ArrayList<ListFollowingUser>()
                    for (ds in dataSnapshot.children) {
                        val idUserUid = "${ds.child("id").value}"
                        if (idUserUid.length > 0) {
                            // Resolves each follower uid to its user node with one read per id, in
                            // whatever order the reads complete.
                            databaseSearchFollowers.child(idUserUid).addListenerForSingleValueEvent(object: ValueEventListener{
                                override fun onDataChange(snapshot: DataSnapshot) {
                                    val userData = snapshot.getValue(ListFollowingUser::class.java) ?: return
                                    dataFollow.add(userData)
                                    followerDataId.value = dataFollow

                                }
                                override fun onCancelled(error: DatabaseError) {
                                }
                            })
                        }
                        dataFollow.clear()
                    }

                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })

        return followerDataId
    }

    fun setName(){}

    fun setMail(){}

    fun setPhoto(){}

}
