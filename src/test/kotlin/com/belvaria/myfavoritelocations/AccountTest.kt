/*
 * Robolectric tests of MainActivity's account screens: registration, Google sign-in, e-mail login
 * and password reset. Each test starts from the state set in setUp, drives the views through the
 * type, click and shown helpers, and then checks two things. One is the UI result: the fragment
 * shown, the last toast, snackbar or dialog text. The other is the data read back under
 * "users/<uid>". Messages are compared as exact Spanish strings, so changing a resource text
 * breaks these tests.
 */
package com.belvaria.myfavoritelocations

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belvaria.myfavoritelocations.menu.myprofile.FragmentHomeUser
import com.belvaria.myfavoritelocations.menu.myprofile.FragmentRegisteredUser
import com.belvaria.myfavoritelocations.menu.myprofile.FragmentRegisterUser
import com.belvaria.myfavoritelocations.menu.myprofile.FragmentResetPassword
import com.belvaria.myfavoritelocations.ui.MainActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun setUp() = resetStandIns()

    /**
     * Each call is one full attempt. All four fields are typed again before the single tap, so an
     * attempt never depends on text left over from the one before.
     */
    private fun MainActivity.register(nombre: String, correo: String, alias: String, password: String) {
        type(R.id.editTextNameUser, nombre)
        type(R.id.editTextMailUser, correo)
        type(R.id.editTextAliasRegisterUser, alias)
        type(R.id.editTextPasswordUser, password)
        click(R.id.buttonLoginRegisterUser)
    }

    @Test
    fun registeringWritesTheUserAndOpensHome() {
        val activity = startMain()
        assertTrue(activity.shown() is FragmentRegisterUser)

        activity.register("Ana Ruiz", "ana@correo.es", "AnaR", "secreto1")

        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Expects the alias typed as "AnaR" to be stored as "anar". The follower count must read
        // back as the Long 0L, since an Int 0 would not equal it inside the map.
        assertEquals(mapOf("id" to uid, "nombre" to "Ana Ruiz", "correo" to "ana@correo.es", "alias" to "anar", "seguidores" to 0L),
            read("users/$uid"))
        assertTrue(activity.shown() is FragmentHomeUser)
    }

    @Test
    fun registrationRefusesEmptyFieldsShortPasswordsAndTakenAliases() {
        // Takes the alias "ana" and then signs out, so the screen opens on registration while the
        // alias is already in use.
        createUser("Ana", "ana")
        FirebaseAuth.getInstance().signOut()
        val activity = startMain()
        val snackbars = activity.watchSnackbars()

        activity.register("", "luis@correo.es", "luis", "secreto1")
        // Each attempt is checked against the newest snackbar only, so the earlier messages may
        // stay in the list.
        assertEquals("Rellena todos los campos", snackbars.last())

        activity.register("Luis", "luis@correo.es", "luis", "12345")
        assertEquals("La contraseña debe tener al menos 6 caracteres", snackbars.last())

        // "ANA" matches the stored "ana", so the taken-alias check ignores case. No account is
        // signed in after this refusal.
        activity.register("Luis", "luis@correo.es", "ANA", "secreto1")
        assertEquals("Ese alias ya existe", snackbars.last())
        assertNull(FirebaseAuth.getInstance().currentUser)

        activity.register("Luis", "sin-arroba", "luis", "secreto1")
        // An address with no "@" is refused, and after all four failures the registration fragment
        // is still shown.
        assertEquals("Correo no válido", snackbars.last())
        assertTrue(activity.shown() is FragmentRegisterUser)
    }

    /**
     * Taps the sign-in button and takes the result request that the activity recorded. It answers
     * with RESULT_OK and an intent that copies the request and adds the extras of `result`. idle()
     * then lets the posted callbacks run before the caller checks anything.
     */
    private fun MainActivity.signInWithGoogle(result: Intent) {
        click(R.id.sign_in_button)
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent(request.intent).putExtras(result))
        idle()
    }

    @Test
    fun googleSignInCreatesTheUserOnceThenWelcomesIt() {
        val account = Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "lucia@gmail.com")
            .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Lucía Gil")
        startMain().signInWithGoogle(account)

        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The alias is the display name in lower case, with the accent kept: "Lucía Gil" becomes
        // "lucía gil".
        assertEquals("lucía gil", read("users/$uid/alias"))
        assertEquals("lucia@gmail.com", read("users/$uid/correo"))

        FirebaseAuth.getInstance().signOut()
        val again = startMain()
        again.signInWithGoogle(account)
        // The second sign-in with the same account gives back the same uid, so no second user is
        // created, and this time a welcome toast names the user.
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
        assertEquals("Bienvenido Lucía Gil", latestToast())
        assertTrue(again.shown() is FragmentHomeUser)
    }

    @Test
    fun cancelledGoogleSignInShowsItsToast() {
        val activity = startMain()
        // Even with RESULT_OK, a result that carries no account extras counts as a failed sign-in.
        activity.signInWithGoogle(Intent())
        assertEquals("No se ha podido iniciar sesión con Google", latestToast())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun loginOpensHomeAndRefusesBadInput() {
        val uid = createUser("Eva", "eva")
        // Login needs the stored address, so it is read back rather than typed by hand.
        val correo = read("users/$uid/correo").toString()
        FirebaseAuth.getInstance().signOut()
        // Built through a controller rather than startMain so that the test can stop and restart
        // this same activity later.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val activity = controller.get()
        activity.click(R.id.buttonUserRegistered)
        assertTrue(activity.shown() is FragmentRegisteredUser)

        activity.click(R.id.buttonLoginUserRegistered)
        assertEquals("Rellena los campos obligatorios", latestToast())

        activity.type(R.id.editTextMailUserRegistered, correo)
        // "corta" has 5 characters, one short of the 6 required, so it is refused before any
        // sign-in is tried.
        activity.type(R.id.editTexttPasswordUserRegistered, "corta")
        activity.click(R.id.buttonLoginUserRegistered)
        assertEquals("La contraseña debe tener al menos 6 caracteres", latestToast())

        // "equivocada" passes the length check, so this refusal comes from the sign-in itself and
        // leaves nobody signed in.
        activity.type(R.id.editTexttPasswordUserRegistered, "equivocada")
        activity.click(R.id.buttonLoginUserRegistered)
        assertEquals("Correo o contraseña incorrectos", latestToast())
        assertNull(FirebaseAuth.getInstance().currentUser)

        activity.type(R.id.editTexttPasswordUserRegistered, "secreto1")
        // Clicked without the click helper, and the activity is stopped before idle(). The sign-in
        // therefore completes while the activity is stopped, and the home fragment must still be
        // shown after the restart.
        activity.findViewById<android.view.View>(R.id.buttonLoginUserRegistered).performClick()
        controller.pause().stop()
        idle()
        controller.restart().start().resume()
        idle()
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
        assertTrue(activity.shown() is FragmentHomeUser)
    }

    @Test
    fun resetPasswordConfirmsKnownAddressesAndRefusesOthers() {
        val correo = read("users/${createUser("Rosa", "rosa")}/correo").toString()
        FirebaseAuth.getInstance().signOut()
        val activity = startMain()
        activity.click(R.id.buttonResetPassword)
        assertTrue(activity.shown() is FragmentResetPassword)

        activity.click(R.id.buttonSendNewPassword)
        assertEquals("Introduce tu correo", latestToast())

        activity.type(R.id.editTextResetPassword, "nadie@correo.es")
        activity.click(R.id.buttonSendNewPassword)
        assertEquals("Correo no válido", latestToast())

        activity.type(R.id.editTextResetPassword, correo)
        activity.click(R.id.buttonSendNewPassword)
        // Only an address that belongs to a user gets the confirmation dialog. Its positive button
        // leads back to the login fragment.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Te hemos enviado un correo para cambiar la contraseña.",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.shown() is FragmentRegisteredUser)

        // A second send whose reply arrives after its fragment has been replaced must open no new
        // dialog, so the latest dialog is still the first one.
        activity.supportFragmentManager.beginTransaction().replace(R.id.content, FragmentResetPassword()).commitNow()
        activity.type(R.id.editTextResetPassword, correo)
        activity.findViewById<android.view.View>(R.id.buttonSendNewPassword).performClick()
        activity.supportFragmentManager.beginTransaction().replace(R.id.content, FragmentRegisterUser()).commitNow()
        idle()
        assertTrue(activity.shown() is FragmentRegisterUser)
        assertTrue(dialog === ShadowDialog.getLatestDialog())
    }
}
