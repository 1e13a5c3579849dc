/*
 * Reads location records from the Firebase Realtime Database under the "users" tree and exposes
 * them as LiveData. Each method attaches a listener and returns its LiveData at once. The value
 * arrives later in the listener callback, so callers must observe the LiveData rather than read it
 * right away. The list methods build lists of ListLocations; when reading other users' data they
 * keep only entries whose "privada" field is "no". The single-field getters scan one user's
 * locations for the first whose "nombre" matches, then write that field into a LiveData held by
 * the instance, so every call of the same getter updates the same object.
 */
package com.belvaria.myfavoritelocations.menu.list.network

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.belvaria.myfavoritelocations.models.ListLocations

class UseCaseListLocations {

    val user: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    /**
     * Resolved once at construction. If no user is signed in, the !! throws, so the class must be
     * created after sign-in. Paths under this reference are the current user's node, users/<uid>.
     */
    val database: DatabaseReference = FirebaseDatabase.getInstance().reference.child("users").child(user?.uid!!)
    /**
     * Root of all users, used to reach another user's node by id.
     */
    val databaseId = FirebaseDatabase.getInstance().reference.child("users")
    val databaseLocations = FirebaseDatabase.getInstance().reference
    /**
     * One holder for each field the getters below read. Each getter returns its holder, so every
     * caller of the same getter on one instance sees the same results.
     */
    var pais = MutableLiveData<String>()
    var ciudad = MutableLiveData<String>()
    var descripcion = MutableLiveData<String>()
    var fecha = MutableLiveData<String>()
    var latitud = MutableLiveData<String>()
    var longitud = MutableLiveData<String>()
    var imagen = MutableLiveData<String>()

    /**
     * Shared by the outer callback and all nested reads in showMapsListLocations. It is reset only
     * when the outer snapshot arrives.
     */
    private var arrayListPublicLocations = ArrayList<ListLocations>()

    fun showMapsListLocations(): LiveData<List<ListLocations>>{

        val data = MutableLiveData<List<ListLocations>>()

        //Vamos a listar todas las localizaciones públicas de los usuarios seguidos
        database.child("seguidos").addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot){

                // A fresh list for each outer read, so a second call starts over instead of
                // appending to earlier results.
                arrayListPublicLocations = ArrayList()
                for (ds in dataSnapshot.children) {
                    val idUserSeguido = ds.child("id").value.toString()
                    // Skips an entry that points at the current user, so the list holds only other
                    // users' locations.
                    if (idUserSeguido != user?.uid){
                        // One read starts for each followed user. The reads can finish in any
                        // order, and each one appends to the same list.
                        databaseId.child(idUserSeguido).child("localizaciones")
                            .addListenerForSingleValueEvent(object : ValueEventListener{
                                override fun onDataChange(dataSnapshot: DataSnapshot){
                                    for (d in dataSnapshot.children){
                                        val privada = d.child("privada").value.toString()

                                        // Only the exact string "no" counts as public. A missing
                                        // field reads as "null" and is left out.
                                        if (privada == "no"){
                                            val userList = d.getValue(ListLocations::class.java)!!
                                            arrayListPublicLocations.add(userList)
                                        }
                                    }

                                    // The sort key pads each dash-separated part to two digits, so
                                    // "5-3-2021" becomes "05-03-2021", and the keys are compared
                                    // as strings. "12-03-2021" then sorts ahead of "05-03-2021".
                                    if (arrayListPublicLocations.size > 1) {
                                        arrayListPublicLocations.sortByDescending { it.fecha.split("-").joinToString("-") { part -> part.padStart(2, '0') } }
                                    }

                                    // Posted after each followed user's read, so observers first
                                    // get a partial list that grows as the other reads finish. If
                                    // no followed user qualifies, no value is ever posted.
                                    data.value = arrayListPublicLocations
                                }

                                override fun onCancelled(error: DatabaseError) {
                                }
                            })
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError){

            }
        })

        return data
    }

    //leemos la base de datos de localizaciones para cargar listLocations.
    fun getListData(): LiveData<List<ListLocations>> {

        val data = MutableLiveData<List<ListLocations>>()
        //Vamos a listar todas las localizaciones en nuestro BD
        database.child("localizaciones").addValueEventListener(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot){
                // When the node does not exist, nothing is posted, so an empty location set leaves
                // observers with no value rather than an empty list.
                if (dataSnapshot.exists()){
                    val arrayList = ArrayList<ListLocations>()
                    for (ds in dataSnapshot.children){
                        val userList = ds.getValue(ListLocations::class.java)!!
                        arrayList.add(userList)
                    }
                    data.value = arrayList
             }
            }

            override fun onCancelled(databaseError: DatabaseError){

            }
        })
        return data
    }

    //CARGAMOS LAS UBICACIONES PUBLICAS DEL USUARIO idDetail
    fun listDataDetailPublic(idDetail: String?): LiveData<List<ListLocations>>{
        val data = MutableLiveData<List<ListLocations>>()
        // A null idDetail becomes the key "null" through toString().
        databaseId.child(idDetail.toString()).child("localizaciones").addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // If the user has locations but none are public, an empty list is posted. If the
                // user has no locations at all, nothing is posted.
                if (dataSnapshot.exists()) {
                    val arrayList = ArrayList<ListLocations>()

                    for (d in dataSnapshot.children) {
                        val privada = d.child("privada").value.toString()

                        if (privada == "no"){
                            val userList = d.getValue(ListLocations::class.java)!!
                            arrayList.add(userList)
                        }
                    }

                    data.value = arrayList
                }
            }

            override fun onCancelled(databaseError: DatabaseError){

            }
        })

        return data
    }

    //Consultamos los paises de las localizaciones en función del usuario y del nombre en la BD.
    fun getCountry(id : String?, nombre: String?, idLocation : String?) : MutableLiveData<String>{

        // Reads the user's locations once and copies the "pais" of the first location whose
        // "nombre" equals the argument. If none matches, pais keeps whatever an earlier call left
        // in it.
        databaseId.child(id.toString()).child("localizaciones").addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot){

                for (ds in dataSnapshot.children){

                    // getValue(String::class.java) yields null for a missing name, which matches
                    // only when nombre is also null.
                    val nombreLocalizacion = ds.child("nombre").getValue(String::class.java)

                    if (nombreLocalizacion == nombre){
                        pais.value = ds.child("pais").value.toString()

                        break
                    }

                }
            }
            override fun onCancelled(databaseError: DatabaseError){

            }
        })
        // Returns the shared pais holder, the same object earlier calls returned, before the read
        // finishes.
        return pais
    }

    fun getCity(id: String?, nombre: String?, idLocation: String?): MutableLiveData<String>{

        // Same first-match lookup as getCountry, copying "ciudad" into the shared ciudad holder.
        databaseId.child(id.toString()).child("localizaciones").addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot){

                for (ds in dataSnapshot.children){

                    val nombreLocalizacion = ds.child("nombre").getValue(String::class.java)

                    if (nombreLocalizacion == nombre){
                        ciudad.value = ds.child("ciudad").value.toString()
                        break
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError){

            }
        })

        return ciudad

    }

    fun getDescription(id: String?, nombre: String?, idLocation: String?): MutableLiveData<String>{

        // Unlike the other getters, this listener stays attached, so a later edit to the matching
        // location's description posts again. Each call adds one more listener.
        databaseId.child(id.toString()).child("localizaciones").addValueEventListener(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot){

                for (ds in dataSnapshot.children){

                    val nombreLocalizacion = ds.child("nombre").getValue(String::class.java)

                    if (nombreLocalizacion == nombre){
                        // A missing field gives the string "null", not a Kotlin null.
                        descripcion.value = ds.child("descripcion").value.toString()
                        break
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError){

            }
        })

        return descripcion

    }

    fun getDate(id: String?, nombre: String?, idLocation: String?): MutableLiveData<String>{

        // Same first-match lookup as getCountry, for "fecha".
        databaseId.child(id.toString()).child("localizaciones").addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot){

                for (ds in dataSnapshot.children){

                    val nombreLocalizacion = ds.child("nombre").getValue(String::class.java)

                    if (nombreLocalizacion == nombre){
                        fecha.value = ds.child("fecha").value.toString()
                        break
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError){

            }
        })

        return fecha

    }

    fun getPhoto(id: String?, nombre: String?, idLocation: String?): MutableLiveData<String>{

        // Same lookup, copying the "imagen" value as text into the shared imagen holder.
        databaseId.child(id.toString()).child("localizaciones").addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot){

                for (ds in dataSnapshot.children){

                    val nombreLocalizacion = ds.child("nombre").getValue(String::class.java)

                    if (nombreLocalizacion == nombre){
                        imagen.value = ds.child("imagen").value.toString()
                        break
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError){

            }
        })

        return imagen

    }

    fun getLatitud(id: String?, nombre: String?, idLocation: String?): MutableLiveData<String>{

        // Coordinates are delivered as strings through toString(), so a stored 40.4 arrives as
        // "40.4".
        databaseId.child(id.toString()).child("localizaciones").addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot){

                for (ds in dataSnapshot.children){

                    val nombreLocalizacion = ds.child("nombre").getValue(String::class.java)

                    if (nombreLocalizacion == nombre){
                        latitud.value = ds.child("latitud").value.toString()
                        break
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError){

            }
        })

        return latitud

    }

    fun getLongitud(id: String?, nombre: String?, idLocation: String?): MutableLiveData<String>{

        // Same lookup as getLatitud, for "longitud". Latitude and longitude come from separate
        // reads, so their values can arrive at different times.
        databaseId.child(id.toString()).child("localizaciones").addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot){

                for (ds in dataSnapshot.children){

                    val nombreLocalizacion = ds.child("nombre").getValue(String::class.java)

                    if (nombreLocalizacion == nombre){
                        longitud.value = ds.child("longitud").value.toString()
                        break
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError){

            }
        })

        return longitud

    }





}
