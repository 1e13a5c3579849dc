/*
 * Registers a user through either an e-mail/password form or Google sign-in, then stores a profile
 * under "users" in Firebase Realtime Database and replaces the screen with FragmentHomeUser.
 * onViewCreated wires the buttons and builds the Google client. The Google path runs login, then
 * onActivityResult, then googleFirebaseAuth, which scans every stored user for a matching "correo"
 * and either opens home or calls createdUserWithGmail. The form path validates the fields and
 * rejects an alias already stored before registrarUsuarioFirebase and
 * createdUserWithEmailAndPassword create the account. Both writes use the keys nombre, correo,
 * alias (lowercased), id and seguidores, which starts at 0.
 */
package com.belvaria.myfavoritelocations.menu.myprofile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.belvaria.myfavoritelocations.R
import com.belvaria.myfavoritelocations.menu.list.viewmodel.ViewModelListLocations
import java.util.HashMap
import java.util.Locale

class FragmentRegisterUser : Fragment() {

    private var viewModel: ViewModelListLocations? = null
    private val aliasFirebase: String = ""

    /**
     * Set in onAttach and used for Toasts inside Firebase callbacks.
     */
    var mContext: Context? = null

    var nameloginFirebase: String = ""
    var emailloginFirebase: String = ""
    var aliasloginFirebase: String = ""
    var passwordloginFirebase: String = ""

    val mAuthLogin = FirebaseAuth.getInstance()
    var databaseReferenceLogin: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * Both lookups read this whole node once and scan its children in memory.
     */
    var databaseUser: DatabaseReference = FirebaseDatabase.getInstance().reference.child("users")

    lateinit var signInClient: GoogleSignInClient
    lateinit var signInOptions: GoogleSignInOptions
    /**
     * Request code sent by login and matched in onActivityResult.
     */
    val RC_SIGN_IN = 1

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_register_user, container, false)
        // Ocultar el action bar
        (activity as? AppCompatActivity)?.supportActionBar?.hide()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        openFragmentResetPassword(view)
        openFragmentRegisteredUser(view)

        onClickRegisterUser(view)

        // initializeUI only registers a click handler, so setupGoogleLogin assigning the lateinit
        // signInClient right after still happens before any tap can call login.
        initializeUI()

        setupGoogleLogin()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // On the first attach mContext is null and the application context is stored; on a later
        // attach the passed context is stored as is.
        mContext = if (mContext == null) context.applicationContext else context
    }

    private fun initializeUI() {
        requireView().findViewById<SignInButton>(R.id.sign_in_button).setOnClickListener {
            login()
        }
    }

    private fun login() {
        val signInIntent = signInClient.signInIntent
        // Started from the fragment, so the result returns to this fragment's onActivityResult.
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when the sign-in failed or was cancelled, which
                // the catch turns into the error Toast.
                val acct = task.getResult(ApiException::class.java)
                acct?.let {
                    googleFirebaseAuth(it)
                }
            } catch (e: ApiException) {
                Toast.makeText(mContext, getString(R.string.toast_error_logging_gmail), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun googleFirebaseAuth(acct: GoogleSignInAccount) {
        // The Google ID token, requested in setupGoogleLogin, is the only part of the credential;
        // the access token is null.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        mAuthLogin.signInWithCredential(credential).addOnCompleteListener {
            if (it.isSuccessful) {
                val personName = acct.displayName
                // Without an e-mail the callback ends here, so no record is written and the screen
                // stays put.
                val personEmail = acct.email ?: return@addOnCompleteListener

                // Reuse the existing user record if this e-mail is already registered
                databaseUser.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        var userExists = false
                        for (userSnapshot in snapshot.children) {
                            val correo = userSnapshot.child("correo").getValue(String::class.java)
                            // Exact, case-sensitive match on the stored "correo"; the first match
                            // opens home and stops the scan.
                            if (personEmail == correo) {
                                openFragmentHomeUser()
                                Toast.makeText(mContext, getString(R.string.toast_welcome) + acct.displayName, Toast.LENGTH_LONG).show()
                                userExists = true
                                break
                            }
                        }
                        // Only when no child matched is a new record written, keyed by the
                        // signed-in uid.
                        if (!userExists) {
                            createdUserWithGmail(personName, personEmail, mAuthLogin)
                        }
                    }

                    override fun onCancelled(error: DatabaseError) {
                    }
                })
            } else {
                Toast.makeText(mContext, getString(R.string.toast_error_logging_gmail), Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun createdUserWithGmail(
            personName: String?,
            personEmail: String?,
            mAuthLogin: FirebaseAuth
    ) {
        val map = HashMap<String, Any?>()
        // currentUser is the account just signed in by signInWithCredential in googleFirebaseAuth.
        val uid = mAuthLogin.currentUser!!.uid
        // A null name becomes the string "null" through toString; a name "Ana Ruiz" gives nombre
        // "Ana Ruiz" and alias "ana ruiz".
        map["nombre"] = personName.toString()
        map["correo"] = personEmail
        map["alias"] = personName.toString().lowercase(Locale.ROOT)
        map["id"] = uid
        map["seguidores"] = 0

        // setValue replaces whatever is stored at users/uid with this map.
        databaseReferenceLogin.child("users").child(uid).setValue(map).addOnCompleteListener {
            if (it.isSuccessful) {
                openFragmentHomeUser()
            } else {
                Toast.makeText(mContext, getString(R.string.toast_error_created_user), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupGoogleLogin() {
        // requestIdToken with the web client id is what makes acct.idToken available for the
        // Firebase credential.
        signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

        // Runs from onViewCreated, after onAttach, so the fragment has a context here.
        signInClient = GoogleSignIn.getClient(context!!, signInOptions)
    }

    private fun onClickRegisterUser(root: View) {
        requireView().findViewById<Button>(R.id.buttonLoginRegisterUser).setOnClickListener {
            nameloginFirebase = requireView().findViewById<EditText>(R.id.editTextNameUser).text.toString()
            emailloginFirebase = requireView().findViewById<EditText>(R.id.editTextMailUser).text.toString()
            aliasloginFirebase = requireView().findViewById<EditText>(R.id.editTextAliasRegisterUser).text.toString().lowercase(Locale.ROOT)
            passwordloginFirebase = requireView().findViewById<EditText>(R.id.editTextPasswordUser).text.toString()

            // Name, e-mail and alias must be non-empty; the password is checked separately.
            if (nameloginFirebase.isNotEmpty() && emailloginFirebase.isNotEmpty() && aliasloginFirebase.isNotEmpty()) {
                // Length of the password field's text; "abc12" has 5 characters and shows
                // toast_error_password.
                if (requireView().findViewById<EditText>(R.id.editTextPasswordUser).length() >= 6) {
                    if (aliasloginFirebase.length > 0) {
                        val et_alias = requireView().findViewById<EditText>(R.id.editTextAliasRegisterUser)
                        // Read again from the field with the same lowercasing as
                        // aliasloginFirebase.
                        val alias = et_alias.text.toString().lowercase(Locale.ROOT)

                        val list = ArrayList<String>()

                        // Only register when no existing user has the same alias
                        databaseUser.addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(snapshot: DataSnapshot) {
                                for (data in snapshot.children) {
                                    // A child with no alias yields the text "null"; every stored
                                    // alias is lowercased before comparison.
                                    list.add(data.child("alias").value.toString().lowercase(Locale.ROOT))
                                }
                                // Both sides are lowercased, so a typed "Pepe" matches a stored
                                // "pepe" and registration is refused.
                                if (list.any { it == alias }) {
                                    Snackbar.make(root, getString(R.string.alias_exist), Snackbar.LENGTH_LONG).show()
                                } else {
                                    registrarUsuarioFirebase(root)
                                }
                            }

                            override fun onCancelled(error: DatabaseError) {
                            }
                        })
                    }
                } else {
                    Snackbar.make(root, getString(R.string.toast_error_password), Snackbar.LENGTH_LONG).show()
                }
            } else {
                Snackbar.make(root, getString(R.string.toast_fill_all_fields), Snackbar.LENGTH_LONG).show()
            }
        }
    }

    fun registrarUsuarioFirebase(root: View) {
        // The fields are read again when the alias check finishes, so edits made during the lookup
        // are used.
        val email = requireView().findViewById<EditText>(R.id.editTextMailUser).text.toString()
        val password = requireView().findViewById<EditText>(R.id.editTextPasswordUser).text.toString()
        createdUserWithEmailAndPassword(email, password, root)
    }

    private fun createdUserWithEmailAndPassword(email: String, password: String, root: View) {
        val mAuth = FirebaseAuth.getInstance()
        // On success Firebase Auth signs in the new account, so currentUser below is that user.
        mAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener {
            if (it.isSuccessful) {
                val map = HashMap<String, Any>()
                val uid = mAuth.currentUser!!.uid
                // Values come from the views at completion time; requireView throws if the view is
                // gone by then.
                map["nombre"] = requireView().findViewById<EditText>(R.id.editTextNameUser).text.toString()
                map["correo"] = requireView().findViewById<EditText>(R.id.editTextMailUser).text.toString()
                map["alias"] = requireView().findViewById<EditText>(R.id.editTextAliasRegisterUser).text.toString().lowercase(Locale.ROOT)
                map["seguidores"] = 0
                map["id"] = uid

                // The record is keyed by the new uid and also stores that uid under "id".
                databaseReferenceLogin.child("users").child(uid).setValue(map).addOnCompleteListener {
                    if (it.isSuccessful) {
                        openFragmentHomeUser()
                    } else {
                        Snackbar.make(root, getString(R.string.toast_error_created_user), Snackbar.LENGTH_LONG).show()
                    }
                }
            } else {
                // Any failure of account creation shows the invalid e-mail message.
                Snackbar.make(root, getString(R.string.toast_invalid_email), Snackbar.LENGTH_LONG).show()
                Log.e("FragmentRegisterUser", "Error correo no válido")
            }
        }
    }

    fun openFragmentHomeUser() {
        val newFragment = FragmentHomeUser()
        val transaction = parentFragmentManager.beginTransaction()
        transaction.replace(R.id.content, newFragment)
        // Called from async Firebase callbacks; commitAllowingStateLoss does not throw if the
        // activity has already saved its state, where commit would.
        transaction.commitAllowingStateLoss()
    }

    private fun openFragmentResetPassword(root: View) {
        requireView().findViewById<Button>(R.id.buttonResetPassword).setOnClickListener {
            val newFragment = FragmentResetPassword()
            val transaction = parentFragmentManager.beginTransaction()
            transaction.replace(R.id.content, newFragment)
            // All three navigations replace the fragment in R.id.content without adding to the
            // back stack.
            transaction.commit()
        }
    }

    private fun openFragmentRegisteredUser(root: View) {
        requireView().findViewById<Button>(R.id.buttonUserRegistered).setOnClickListener {
            val newFragment = FragmentRegisteredUser()
            val transaction = parentFragmentManager.beginTransaction()
            transaction.replace(R.id.content, newFragment)
            transaction.commit()
        }
    }
}
