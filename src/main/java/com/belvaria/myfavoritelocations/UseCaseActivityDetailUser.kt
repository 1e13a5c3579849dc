/*
 * Reads and writes follow links and saved locations under the "users" tree of Firebase Realtime
 * Database and returns the results as LiveData. Profile fields (nombre, alias, foto) come from
 * one-shot reads of a single user node, while follower and followed counts come from counting the
 * children of "seguidores" and "seguidos". saveFollower writes a matched pair of entries under
 * both users, and getSubtractFollowers removes that same pair. The LiveData fields belong to the
 * instance, so repeated calls return the same holder, and the last read to arrive sets its value.
 * getLocationSaved reads the signed-in user's "pendientes" and looks up each entry in its owner's
 * "localizaciones".
 */
package com.belvaria.myfavoritelocations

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

class UseCaseActivityDetailUser {

    /**
     * Read once when the object is built. The write paths below apply !! to its uid, so they throw
     * if no user was signed in at that moment.
     */
    var user: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    val database: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * These holders are shared by every call. Asking for two different ids returns the same
     * object, and whichever read finishes last sets its value.
     */
    var nombreFollower: MutableLiveData<String> = MutableLiveData()
    var aliasFollower: MutableLiveData<String> = MutableLiveData()
    var photoFollower: MutableLiveData<String> = MutableLiveData()
    var followersCount: MutableLiveData<String> = MutableLiveData()
    var followingsCount: MutableLiveData<String> = MutableLiveData()
    var count = 1

    var databaseCount: DatabaseReference = FirebaseDatabase.getInstance().reference.child("users")
    /**
     * The current uid is resolved during construction, so building this class throws when no user
     * is signed in.
     */
    var databaseLocation: DatabaseReference = FirebaseDatabase.getInstance().reference.child("users")
        .child(user?.uid!!)

    var countFollowers: MutableLiveData<String> = MutableLiveData()
    var subtractFollowers: MutableLiveData<String> = MutableLiveData()

    /**
     * This one list is reused by every snapshot in getLocationSaved. It is cleared and refilled on
     * each change, and the same object is published each time.
     */
    private var arrayListPublicLocations = ArrayList<ListLocations>()


    fun getNameFollower(nombre: String?, idUser: String?): MutableLiveData<String> {

        // One read per call: each screen that asks gets the name as it is then.
        databaseCount.child(idUser.toString())
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // If there is no "id" child, the value is null and toString gives "null". That
                    // never equals a real idUser, so nombreFollower keeps its previous value.
                    val key = dataSnapshot.child("id").value.toString()
                    if (key == idUser) {
                        val fullName = dataSnapshot.child("nombre").value.toString()
                        nombreFollower.value = fullName
                    }
                }
            })
        return nombreFollower
    }

    fun getAliasFollower(nombre: String?, idUser: String?): MutableLiveData<String> {
        databaseCount.child(idUser.toString())
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                }
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // getValue returns null when "id" is missing, so a node without an id is
                    // skipped.
                    val key = dataSnapshot.child("id").getValue(String::class.java)
                    if (key == idUser) {
                        val alias = dataSnapshot.child("alias").value.toString()
                        aliasFollower.value = alias
                    }
                }
            })
        return aliasFollower
    }

    fun getPhotoFollower(nombre: String?, idUser: String?): MutableLiveData<String> {
        databaseCount.child(idUser.toString())
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                }
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val key = dataSnapshot.child("id").getValue(String::class.java)
                    if (key == idUser) {
                        val photo = dataSnapshot.child("foto").value.toString()
                        photoFollower.value = photo
                    }
                }
            })
        return photoFollower
    }
    fun getFollowing(id: String?):MutableLiveData<String> {
        // This listener stays registered and fires on every change anywhere under users, so the
        // count updates live. Each call adds another listener.
        database.child("users").addValueEventListener(object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                // A "seguidos" node with 3 children publishes "3". A missing node has no children
                // and publishes "0".
                val numberFollowing = snapshot.child(id.toString()).child("seguidos").children.count()
                followingsCount.value = numberFollowing.toString()
            }
            override fun onCancelled(error: DatabaseError) {
            }
        })
        return followingsCount
    }

    fun getFollowers(id: String?):MutableLiveData<String> {
        database.child("users").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // childrenCount gives the same number as children.count() in getFollowing. For
                // example, 2 entries in "seguidores" publish "2".
                val follower = dataSnapshot.child(id.toString()).child("seguidores").childrenCount
                followersCount.value = follower.toString()
            }
            override fun onCancelled(error: DatabaseError) {

            }
        })
        return followersCount
    }

    fun getCountFollower(id: String?): MutableLiveData<String> {
        // Unlike getFollowers, this reads the users tree only once, so the value does not follow
        // later changes.
        databaseCount.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val countFollower = snapshot.child(id.toString())
                    .child("seguidores").childrenCount
                countFollowers.value = countFollower.toString()
            }
            override fun onCancelled(error: DatabaseError) {

            }
        })
        return countFollowers
    }
    fun getSubtractFollowers(id: String?): MutableLiveData<String> {
        databaseCount.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The snapshot is not used; the read only triggers the removals. If A unfollows B,
                // this deletes users/A/seguidos/B, and the next removal deletes
                // users/B/seguidores/A. These are the paths saveFollower writes.
                databaseCount.child(user?.uid!!)
                    .child("seguidos").child(id.toString()).removeValue()
                // Remove the current user from the followed user's followers
                databaseCount.child(id.toString())
                    .child("seguidores").child(user?.uid!!).removeValue()
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
        return subtractFollowers
    }

    fun getLocationSaved(): LiveData<MutableList<ListLocations>> {

       // A new holder is created on each call, but every holder is filled from the same shared
       // list.
       val liveData = MutableLiveData<MutableList<ListLocations>>()
      databaseLocation.child("pendientes").addValueEventListener(object :
          ValueEventListener {
          override fun onCancelled(databaseError: DatabaseError) {
          }
          override fun onDataChange(snapshot: DataSnapshot) {

              // The emptied list is published first, so observers see an empty result when
              // "pendientes" has no entries. The nested reads then append to it and publish again.
              arrayListPublicLocations.clear()
              liveData.value = arrayListPublicLocations
              for (dataLocation in snapshot.children) {
                  // Each pending entry stores only the owner's id and the location's id. The full
                  // location is fetched from the owner's node.
                  val userId = dataLocation.child("idUser").value.toString()
                  val locationId = dataLocation.child("id").value.toString()

                  // Only look up saved locations that belong to other users
                  if (userId != user?.uid) {

                      // This starts one read per entry. The list ends up in the order the
                      // callbacks arrive, not the order of "pendientes".
                      databaseCount.child(userId)
                          .child("localizaciones")
                          .addListenerForSingleValueEvent(object : ValueEventListener {

                              override fun onDataChange(dataSnapshot: DataSnapshot) {
                                  for (ds in dataSnapshot.children) {

                                      val id = ds.child("id").value.toString()
                                      // For example, an entry {idUser: B, id: L7} scans
                                      // users/B/localizaciones and adds only the child whose id is
                                      // L7.
                                      if (id == locationId) {
                                          val listLocations: ListLocations =
                                              ds.getValue(ListLocations::class.java)!!
                                          arrayListPublicLocations.add(listLocations)

                                      }
                                  }
                                  // The same list object is published again after each owner's
                                  // read, so observers receive the list as it grows.
                                  liveData.value = arrayListPublicLocations
                              }

                              override fun onCancelled(error: DatabaseError) {
                              }
                          })

                  }

                  }
                }
            })
        return liveData
    }

    fun saveFollower( idUser: String?) {
        // This reads the current user's own node to get the id stored there before writing the
        // follow pair.
        databaseCount.child(user?.uid!!).addListenerForSingleValueEvent(object:ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                val id = snapshot.child("id").value.toString()
                val idFollower = HashMap<String,String>()
                idFollower["id"] = id
                // The follower entry under the followed user stores the id read from the current
                // user's node. The matching "seguidos" entry below stores the followed user's
                // idUser.
                databaseCount.child(idUser.toString()).child("seguidores")
                    .child(user?.uid!!)
                    .setValue(idFollower)
                databaseCount.child(user?.uid!!).child("seguidos")
                    .child(idUser.toString())
                    .setValue(hashMapOf("id" to idUser.toString()))
            }
            override fun onCancelled(error: DatabaseError) {
            }

        })
    }



}
