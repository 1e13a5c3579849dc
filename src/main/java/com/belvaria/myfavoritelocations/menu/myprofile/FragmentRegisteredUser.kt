/*
 * Signs an existing user in with email and password through FirebaseAuth. Once the view exists,
 * onViewCreated attaches a click listener to the login button that checks the two fields and only
 * then calls logInExistingUser. A successful sign-in replaces the fragment in R.id.content with
 * FragmentHomeUser, and a failure shows a toast through the context stored in onAttach.
 */
package com.belvaria.myfavoritelocations.menu.myprofile

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.belvaria.myfavoritelocations.R

class FragmentRegisteredUser : Fragment() {
    var mContext: Context? = null
    var passwordloginFirebase = ""
    var emailloginFirebase = ""
    var mAuthLogin: FirebaseAuth = FirebaseAuth.getInstance()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
       return inflater.inflate(R.layout.fragment_registered_user, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registeredUserExisting(view)

    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    private fun registeredUserExisting(view: View) {
        requireView().findViewById<Button>(R.id.buttonLoginUserRegistered).setOnClickListener {
            emailloginFirebase = requireView().findViewById<EditText>(R.id.editTextMailUserRegistered).text.toString()
            passwordloginFirebase = requireView().findViewById<EditText>(R.id.editTexttPasswordUserRegistered).text.toString()
            if(emailloginFirebase.length > 0) {
                if (requireView().findViewById<EditText>(R.id.editTexttPasswordUserRegistered).length() >= 6) {
                    logInExistingUser()
                } else
                    Toast.makeText(
                        mContext,
                        activity?.getString(R.string.toast_error_password),
                        Toast.LENGTH_SHORT
                    ).show()
            }else
                Toast.makeText(
                    mContext,
                    activity?.getText(R.string.toast_required_fields),
                    Toast.LENGTH_SHORT
                ).show()

        }
    }
    fun logInExistingUser(){
        // Reads both fields again into locals that shadow the properties, so sign-in uses the text
        // the fields hold when this runs.
        val emailloginFirebase = requireView().findViewById<EditText>(R.id.editTextMailUserRegistered).text.toString()
        val passwordloginFirebase = requireView().findViewById<EditText>(R.id.editTexttPasswordUserRegistered).text.toString()
        mAuthLogin.signInWithEmailAndPassword(emailloginFirebase, passwordloginFirebase).addOnCompleteListener {
            if (it.isSuccessful){
                openFragmentHomeLoginUser()
            }else{
                Toast.makeText(mContext, activity?.getString(R.string.toast_error_logging), Toast.LENGTH_LONG).show()
            }
        }
    }
    private fun openFragmentHomeLoginUser(){
        val fragment: Fragment = FragmentHomeUser()
        val fragmentManager = parentFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // The transaction is not added to the back stack, so Back does not return to the login
        // form.
        fragmentTransaction.replace(R.id.content, fragment)
        // Still runs when sign-in ends after the activity state was saved, where commit would
        // throw.
        fragmentTransaction.commitAllowingStateLoss()
    }



}
