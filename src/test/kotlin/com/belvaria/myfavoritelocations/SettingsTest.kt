/*
 * Checks the profile settings screen FragmentSettingsUser, which MainActivity starts from its
 * edit-profile button. Ana is signed in and has one place, a1, so each change is checked both on
 * users/<uid> and on the copy inside her place. A successful save shows "Datos modificados" and
 * starts MainActivity. A taken alias shows a refusal and starts neither.
 */
package com.belvaria.myfavoritelocations

import android.app.Activity
import android.content.Intent
import com.belvaria.myfavoritelocations.menu.myprofile.settings.FragmentSettingsUser
import com.belvaria.myfavoritelocations.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private lateinit var me: String

    @Before
    fun setUp() {
        resetStandIns()
        createUser("Luis")
        me = createUser("Ana")
        addLocation(me, "a1", "Mirador")
    }

    private fun openSettings(): FragmentSettingsUser {
        val home = startMain()
        home.click(R.id.buttonEditMyProfile)
        // The button starts FragmentSettingsUser as an activity, so it is built from the recorded
        // Intent.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(FragmentSettingsUser::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(FragmentSettingsUser::class.java, intent).setup().get()
        idle()
        return settings
    }

    @Test
    fun newNameAliasAndPhotoReachTheUserAndTheirPlaces() {
        val settings = openSettings()
        // The current name appears as the field's hint.
        assertEquals("Ana", settings.findViewById<android.widget.EditText>(R.id.editNameUser).hint.toString())

        settings.type(R.id.editAliasUser, "Anita")
        settings.click(R.id.buttonChangeDataUser)
        // The alias is stored lowercased and is also rewritten in the user's place.
        assertEquals("anita", read("users/$me/alias"))
        assertEquals("anita", read("users/$me/localizaciones/a1/alias"))
        assertEquals("Datos modificados", latestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)

        // With the alias field emptied, this save changes the name, which is stored with its case
        // as typed.
        settings.type(R.id.editAliasUser, "")
        settings.type(R.id.editNameUser, "Ana María")
        settings.click(R.id.buttonChangeDataUser)
        assertEquals("Ana María", read("users/$me/nombre"))
        assertEquals("Datos modificados", latestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)

        val again = openSettings()
        again.click(R.id.imageViewUserProfileChange)
        val pick = shadowOf(again).nextStartedActivityForResult
        shadowOf(again).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(pictureUri("yo.png")))
        idle()
        val foto = read("users/$me/foto") as String
        // The photo is stored as a file: URI under fotousuarios/<uid>/ and copied into the place's
        // foto field.
        assertTrue(foto.startsWith("file:") && foto.endsWith("/fotousuarios/$me/yo.png"))
        assertEquals(foto, read("users/$me/localizaciones/a1/foto"))
    }

    @Test
    fun takenAliasIsRefused() {
        val settings = openSettings()
        // "LUIS" must clash with Luis's alias luis, so the check ignores case; after two attempts
        // the alias is still ana.
        settings.type(R.id.editAliasUser, "LUIS")
        repeat(2) { settings.click(R.id.buttonChangeDataUser) }
        assertEquals("Ese alias ya existe", latestToast())
        assertEquals("ana", read("users/$me/alias"))
        // Drains every recorded Intent until none is left, and checks that MainActivity was never
        // among them.
        assertTrue(generateSequence { shadowOf(settings).nextStartedActivity }.none { it.component?.className == MainActivity::class.java.name })
    }
}
