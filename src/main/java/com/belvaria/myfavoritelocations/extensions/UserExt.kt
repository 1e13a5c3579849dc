package com.belvaria.myfavoritelocations.extensions

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

/**
 * The user signed in at the moment of the call, or null.
 */
fun getUser(): FirebaseUser? = FirebaseAuth.getInstance().currentUser
