/*
 * Lets the signed-in user change their display name, alias and profile photo, stored under
 * users/<uid> in Firebase Realtime Database and Firebase Storage. On creation it reads the current
 * name and alias once and shows them as hints. Saving writes a non-empty name directly, but writes
 * a non-empty alias only after it is compared with every user's alias. A photo picked from the
 * gallery is compressed to JPEG and uploaded, and its download URL is written to the user node and
 * to each child of that user's localizaciones. The fields resolve the current user when the
 * activity is constructed, so a user must be signed in first.
 */
package com.belvaria.myfavoritelocations.menu.myprofile.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.belvaria.myfavoritelocations.R
import com.belvaria.myfavoritelocations.ui.MainActivity
import kotlinx.android.synthetic.main.activity_settings_user.*
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale

class FragmentSettingsUser : AppCompatActivity() {

    var user = FirebaseAuth.getInstance().currentUser
    var databaseUpdate = FirebaseDatabase.getInstance().reference.child("users")
    /**
     * The user!! throws a NullPointerException while the activity is being constructed if nobody
     * is signed in.
     */
    var databaseUpPhoto = FirebaseDatabase.getInstance().reference.child("users").child(user!!.uid)
    var mStorage = FirebaseStorage.getInstance().reference
    /**
     * PICK_PHOTO and GALLERY_INTENT share the value 1, so the check in onActivityResult matches
     * the request started by searchImageMyProfile.
     */
    private val PICK_PHOTO = 1
    private val GALLERY_INTENT = 1
    /**
     * Reused buffer that saveChangeFirebase fills with every user's stored alias on each save.
     */
    val array = ArrayList<String>()
    var checkUser = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_user)

        supportActionBar?.title = getString(R.string.title_action_bar_settings)
        viewNameAndAlias()

        buttonChangeDataUser.setOnClickListener {
            saveChangeFirebase()
        }
        imageViewConfirmChangeMyProfile.setOnClickListener {
            openFragmentMyProfile()
        }

        imageViewUserProfileChange.setOnClickListener {
            searchImageMyProfile()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        finish()
    }

    /**
     * Reads the whole users node once and then picks the current user's child, rather than
     * listening on users/<uid> itself.
     */
    fun viewNameAndAlias() {
        databaseUpdate
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {

                    // A missing field leaves the hint empty.
                    var dataName = snapshot.child(user?.uid!!).child("nombre").value?.toString()
                    editNameUser.hint = dataName

                    var dataAlias = snapshot.child(user?.uid!!).child("alias").value?.toString()
                    editAliasUser.hint = dataAlias
                }

                override fun onCancelled(error: DatabaseError) {
                }
            })
    }

    /**
     * The picked image comes back through onActivityResult with request code 1.
     */
    fun searchImageMyProfile() {
        val galeria = Intent(Intent.ACTION_PICK)
        galeria.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image")
        startActivityForResult(galeria, PICK_PHOTO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val user = FirebaseAuth.getInstance().currentUser

        // A cancelled pick returns a result other than RESULT_OK, so nothing is shown or uploaded.
        if (requestCode == GALLERY_INTENT && resultCode == Activity.RESULT_OK) {
            val myimageStorage = data!!.data
            // The preview is shown before the upload, so it stays even if the upload later fails.
            imageViewUserProfileChange.setImageURI(myimageStorage)
            val baos = ByteArrayOutputStream()
            var bitmap: Bitmap? = null
            try {
                bitmap = MediaStore.Images.Media.getBitmap(contentResolver, myimageStorage)
            } catch (e: IOException) {
                e.printStackTrace()
                // If the bitmap cannot be read, the method returns here and nothing is uploaded.
                return
            }
            // Quality 10 on the 0–100 JPEG scale.
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 10, baos)
            val imageInBytes = baos.toByteArray()
            // The storage path is fotousuarios/<uid>/<last segment of the picked URI>, so picking
            // the same image again writes to the same object.
            val filePath = mStorage
                .child("fotousuarios")
                .child(user!!.uid)
                .child(myimageStorage!!.lastPathSegment!!)

            var uploadTask = filePath.putBytes(imageInBytes)
            // Once the upload finishes, fetch its download URL (or propagate the upload failure)
            uploadTask.continueWithTask(Continuation<UploadTask.TaskSnapshot, Task<Uri>>
            { task ->
                if (!task.isSuccessful) {
                    // Rethrowing marks the chained task as failed, so the complete listener below
                    // takes its error branch and shows the toast.
                    throw task.exception!!
                }
                return@Continuation filePath.downloadUrl
            }).addOnCompleteListener(
                OnCompleteListener<Uri>
                {
                    if (it.isSuccessful) {
                        val downloadUrl = it.result
                        var photoUser = HashMap<String, Any>()
                        photoUser["foto"] = downloadUrl.toString()
                        // updateChildren merges only the foto key and leaves the user's other
                        // fields untouched.
                        databaseUpPhoto.updateChildren(photoUser)
                        updatePhotoLocations(photoUser)

                    } else {
                        // Inside this SAM lambda, this still refers to the activity, so it works
                        // as the toast context.
                        Toast.makeText(this, getString(R.string.alert_error_upload_photo_firebase), Toast.LENGTH_SHORT).show()
                    }
                })
        }
    }
    private fun openFragmentMyProfile() {
        var intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }
    private fun saveChangeFirebase() {
        // The name is stored exactly as typed, while the alias below is lowercased.
        var editProfileName: HashMap<String, Any> = HashMap()
        editProfileName["nombre"] = editNameUser.text.toString()

        var editProfileAlias: HashMap<String, Any> = HashMap()

        // Aliases are stored lowercased with the root locale so the uniqueness check compares
        // lowercased values.
        editProfileAlias["alias"] = editAliasUser.text.toString().lowercase(Locale.ROOT)

        // An empty field counts as "no change", so nothing is written for it.
        if (editNameUser.text.length > 0) {
            databaseUpdate
                .child(user?.uid!!)
                .updateChildren(editProfileName)
        }
        if (editAliasUser.text.length > 0) {
            var userAlias = editAliasUser.text.toString().lowercase(Locale.ROOT)
            checkUser = userAlias
            databaseUpdate
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // The field keeps the previous save's values, so it must be emptied before
                        // it is refilled.
                        array.clear()
                        snapshot.children.forEach { it ->
                            val dato = it.child("alias").value.toString()
                            array.add(dato)
                        }
                        // The check is exact after lowercasing, so a stored "ana" blocks a typed
                        // "ANA". The current user's own alias is in the list too, so re-entering
                        // it is reported as taken.
                        val filter = array.filter { it == userAlias }

                        if (filter.isNotEmpty()) {
                            Toast.makeText(this@FragmentSettingsUser, getString(R.string.alias_exist), Toast.LENGTH_SHORT).show()
                        } else {
                            databaseUpdate
                                .child(user?.uid!!)
                                .updateChildren(editProfileAlias)
                            updateAliasLocations(editProfileAlias)
                            Toast.makeText(
                                applicationContext,
                                getString(R.string.data_modifiqued),
                                Toast.LENGTH_SHORT
                            ).show()
                            // Navigation happens only after the alias is accepted and written; a
                            // rejected alias keeps the user on this screen.
                            openFragmentMyProfile()
                        }
                    }

                    override fun onCancelled(error: DatabaseError) {
                    }
                })
        }

        // A new alias is confirmed by the check above once the database answers. Returning here
        // keeps the name branch below from showing a second toast and opening MainActivity twice.
        if (editAliasUser.text.length > 0) {
            return
        }
        if (editNameUser.text.length > 0) {
            Toast.makeText(
                applicationContext,
                getString(R.string.data_modifiqued),
                Toast.LENGTH_SHORT
            ).show()
            openFragmentMyProfile()
        }
    }
    /**
     * Reads users/<uid>/localizaciones once and copies the given map into each child, using that
     * child's id field as the key.
     */
    private fun updatePhotoLocations(map: Map<String, Any>) {

        databaseUpPhoto.child("localizaciones")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    snapshot.children.forEach { snap ->
                        var identificador = snap.child("id").value.toString()

                        databaseUpPhoto.child("localizaciones").child(identificador)
                            .updateChildren(map)
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                }
            })
    }
    private fun updateAliasLocations(map: Map<String, Any>) {

        // The read goes through databaseUpdate and the writes through databaseUpPhoto, but both
        // resolve to users/<uid>/localizaciones.
        databaseUpdate.child(user?.uid!!).child("localizaciones")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    snapshot.children.forEach { snap ->
                        var identificador = snap.child("id").value.toString()

                        databaseUpPhoto.child("localizaciones").child(identificador)
                            .updateChildren(map)
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                }
            })
    }
}
