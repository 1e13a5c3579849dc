/*
 * Shared helpers for the Robolectric tests. They reset and seed the Firebase Auth and Realtime
 * Database instances, read values back, and drive activities, dialogs, lists and maps. Most
 * helpers end with idle() on the main looper, so listeners and posted work have run before the
 * caller asserts. A typical test calls resetStandIns first, then createUser and addLocation to
 * seed data, then starts a screen.
 */
package com.belvaria.myfavoritelocations

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

private var accounts = 0

/**
 * Runs every task that is due on the main looper. read() relies on its listener having fired by
 * the time this returns.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Signs out and empties the database stand-in, as every test starts. */
fun resetStandIns() {
    // Signs out, then removes everything from the database root.
    FirebaseAuth.getInstance().signOut()
    FirebaseDatabase.getInstance().reference.removeValue()
    idle()
}

fun users() = FirebaseDatabase.getInstance().reference.child("users")

/** A new signed-in account with the users/<uid> record that registration writes. */
fun createUser(nombre: String, alias: String = nombre.lowercase(), password: String = "secreto1"): String {
    val email = "${alias}${accounts++}@correo.es"
    // Creating the account also signs it in, so currentUser below is the new user, and the last
    // user created stays signed in.
    FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
    idle()
    val uid = FirebaseAuth.getInstance().currentUser!!.uid
    // The record starts with seguidores as the number 0.
    users().child(uid).setValue(mapOf("id" to uid, "nombre" to nombre, "correo" to email, "alias" to alias, "seguidores" to 0))
    idle()
    return uid
}

fun signInAs(uid: String, password: String = "secreto1") {
    FirebaseAuth.getInstance().signOut()
    // Finds the email in the user record, so createUser must have run for this uid; the default
    // password matches createUser's default.
    FirebaseAuth.getInstance().signInWithEmailAndPassword(read("users/$uid/correo").toString(), password)
    idle()
}

fun addLocation(uid: String, key: String, nombre: String, privada: String = "no", fecha: String = "2026-5-01",
                ciudad: String = "Sevilla", latitud: String = "37.38", longitud: String = "-5.98") {
    users().child(uid).child("localizaciones").child(key).setValue(mapOf(
        "id" to key, "nombre" to nombre, "descripcion" to "Sobre $nombre", "pais" to "España", "ciudad" to ciudad,
        "fecha" to fecha, "latitud" to latitud, "longitud" to longitud, "imagen" to "", "privada" to privada,
        "foto" to "", "alias" to read("users/$uid/alias"), "idUser" to uid))
    idle()
}

fun follow(follower: String, followed: String) {
    // Writes both sides of the link, the follower under the followed user's seguidores and the
    // followed user under the follower's seguidos.
    users().child(followed).child("seguidores").child(follower).setValue(mapOf("id" to follower))
    users().child(follower).child("seguidos").child(followed).setValue(mapOf("id" to followed))
    idle()
}

/** The value at a path of the database stand-in, read as the app reads it. */
fun read(path: String): Any? {
    // Stays null if the path holds nothing, if the read is cancelled, or if the callback has not
    // run by the end of idle().
    var value: Any? = null
    FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            value = snapshot.value
        }

        override fun onCancelled(error: DatabaseError) {}
    })
    idle()
    return value
}

fun grantLocationAndStorage() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)

/**
 * Text of the most recent toast, or null if none has been shown.
 */
fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

/** The texts of the snackbars shown from now on (they close again within one idle here). */
fun Activity.watchSnackbars(): List<String> {
    val texts = mutableListOf<String>()
    (findViewById<View>(R.id.content).parent as android.view.ViewGroup).setOnHierarchyChangeListener(
        object : android.view.ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                child.findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_text)?.let { texts.add(it.text.toString()) }
            }

            override fun onChildViewRemoved(parent: View, child: View) {}
        })
    return texts
}

fun androidx.fragment.app.FragmentActivity.shown(container: Int = R.id.content) =
    supportFragmentManager.findFragmentById(container)

fun com.belvaria.myfavoritelocations.ui.MainActivity.barItem(id: Int) {
    // Runs the menu item's action as if it had been tapped in the bottom bar.
    findViewById<com.google.android.material.bottomappbar.BottomAppBar>(R.id.bottomAppBar).menu.performIdentifierAction(id, 0)
    idle()
}

fun startMain(): com.belvaria.myfavoritelocations.ui.MainActivity {
    val activity = org.robolectric.Robolectric.buildActivity(com.belvaria.myfavoritelocations.ui.MainActivity::class.java).setup().get()
    idle()
    return activity
}

/** The rows a user sees in the list, after a layout pass. */
fun androidx.recyclerview.widget.RecyclerView.rows(): List<View> {
    // A fixed width and a height tall enough that every row gets laid out. A row still outside the
    // bounds would have no view holder, and the !! below would throw.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 20000)
    return (0 until (adapter?.itemCount ?: 0)).map { findViewHolderForAdapterPosition(it)!!.itemView }
}

fun View.text(id: Int): String = findViewById<android.widget.TextView>(id).text.toString()

/** The marker rows of the map that a fragment holds under the given id. */
fun androidx.fragment.app.Fragment.markers(mapId: Int): List<android.widget.TextView> =
    (childFragmentManager.findFragmentById(mapId)!!.view as android.view.ViewGroup).let { map ->
        (0 until map.childCount).map { map.getChildAt(it) }.filter { it.tag == null }.map { it as android.widget.TextView }
    }

/** A small picture on disk, as a gallery hands it back. */
fun pictureUri(name: String = "foto.png"): android.net.Uri {
    // A 4x4 PNG in the cache directory; calling again with the same name overwrites the file.
    val file = java.io.File(RuntimeEnvironment.getApplication().cacheDir, name)
    val bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
    file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    return android.net.Uri.fromFile(file)
}

/**
 * Throws if the latest dialog is not an AppCompat AlertDialog, and fails when no dialog has been
 * shown.
 */
fun latestDialog() = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

fun androidx.appcompat.app.AlertDialog.answer(which: Int) {
    getButton(which).performClick()
    idle()
}

/** The search screen after searching the text with the spinner at the given option. */
fun search(option: Int, text: String): ActivitySearchUser {
    // A new activity on each call. The spinner option is set before typing, and the icon click
    // runs the search.
    val activity = org.robolectric.Robolectric.buildActivity(ActivitySearchUser::class.java).setup().get()
    activity.findViewById<android.widget.Spinner>(R.id.cmbOpciones).setSelection(option)
    idle()
    activity.type(R.id.editTextSearchFollowers, text)
    activity.click(R.id.imageViewSearchHeadboard)
    return activity
}
