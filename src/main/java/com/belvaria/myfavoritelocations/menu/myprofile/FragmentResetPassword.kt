/*
 * Sends a password reset email through FirebaseAuth to the address typed into
 * editTextResetPassword. A button click runs resetPassword, which rejects an empty field with a
 * toast and otherwise calls resetPasswordEmail. On success a dialog confirms that the email was
 * sent, and its only button opens FragmentRegisteredUser.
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
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.belvaria.myfavoritelocations.R

class FragmentResetPassword: Fragment() {
    var mContext: Context? = null
    private var emailloginFirebase = ""
    var mAuthLogin: FirebaseAuth = FirebaseAuth.getInstance()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reset_password, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.buttonSendNewPassword).setOnClickListener {
            resetPassword()
        }
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }
    private fun resetPassword() {
        emailloginFirebase = requireView().findViewById<EditText>(R.id.editTextResetPassword).text.toString()
        // Only emptiness is checked here. Any other check on the address is left to Firebase, and
        // a failure there shows toast_invalid_email.
        if(emailloginFirebase.length > 0)
            resetPasswordEmail()
        else
            Toast.makeText(mContext, getString(R.string.toast_mail_empty), Toast.LENGTH_SHORT).show()
    }
    private fun resetPasswordEmail() {
        // The listener runs once Firebase answers: success opens the confirmation dialog, and
        // failure shows a toast. Neither is shown once the user has left this screen.
        mAuthLogin.sendPasswordResetEmail(emailloginFirebase).addOnCompleteListener {
            if (!isAdded) return@addOnCompleteListener
            if (it.isSuccessful) {
                alertDialogResetPassword()
            } else {
                Toast.makeText(mContext, getString(R.string.toast_invalid_email), Toast.LENGTH_SHORT).show()
            }
        }
    }
    private fun alertDialogResetPassword(){
        // Reached only after the isAdded check in resetPasswordEmail, so the fragment is attached
        // and context is non-null here.
        val builder = AlertDialog.Builder(context!!)
        // The dialog is not cancelable and has a single button, so the user can only leave it
        // through accept, which always moves on to the login screen.
        builder.setMessage(getString(R.string.alert_dialog_change_password))
            .setCancelable(false)
            .setIcon(R.drawable.imageregisteruser)
            .setPositiveButton(getString(R.string.alert_dialog_accept)) { dialog, id ->
                dialog.cancel()
                changeFragmentForgotPassword()
            }
        val alert = builder.create()
        alert.setTitle(getString(R.string.alert_dialog_email_sent))
        alert.show()
    }

    private fun changeFragmentForgotPassword(){
        val fragment: Fragment = FragmentRegisteredUser()
        val fragmentManager = parentFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.content, fragment)
        // Kept on the back stack, so Back from the login screen returns to this reset form.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }
}
