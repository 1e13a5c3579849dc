package com.belvaria.myfavoritelocations

import android.widget.Button
import com.belvaria.myfavoritelocations.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun signedOutStartShowsRegistration() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Registrarse", activity.findViewById<Button>(R.id.buttonLoginRegisterUser).text.toString())
    }
}
