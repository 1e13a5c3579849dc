/*
 * Checks ActivitySearchUser. The spinner option sets what the typed text is matched against:
 * option 1 is people by alias, 2 is places by city and 3 is places by name. The header icon runs
 * the search. setUp gives Luis two public places and one private one, and adds Marta and Ana as
 * further users.
 */
package com.belvaria.myfavoritelocations

import androidx.recyclerview.widget.RecyclerView
import com.belvaria.myfavoritelocations.menu.myprofile.followers.ActivityDetailUser
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private lateinit var luis: String

    @Before
    fun setUp() {
        resetStandIns()
        luis = createUser("Luis")
        addLocation(luis, "l1", "Torre del Oro", ciudad = "Sevilla")
        addLocation(luis, "l2", "Casa", privada = "si", ciudad = "Sevilla")
        addLocation(luis, "l3", "Alcazaba", ciudad = "Málaga")
        createUser("Marta")
        createUser("Ana")
    }

    private fun ActivitySearchUser.results() = findViewById<RecyclerView>(R.id.rvSearchFollowers).rows()

    @Test
    fun peopleByAliasOpenTheirProfile() {
        val activity = search(1, "Lu")
        val rows = activity.results()
        // "Lu" matches only luis, and each row shows the alias.
        assertEquals(listOf("luis"), rows.map { it.text(R.id.textViewAliasFollowers) })

        rows[0].performClick()
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityDetailUser::class.java.name, profile.component!!.className)
        assertEquals(luis, profile.getStringExtra("idUser"))
    }

    @Test
    fun aSearchAfterReturningFromAResultShowsItsRows() {
        val controller = Robolectric.buildActivity(ActivitySearchUser::class.java).setup()
        val activity = controller.get()
        activity.findViewById<android.widget.Spinner>(R.id.cmbOpciones).setSelection(1)
        idle()
        activity.type(R.id.editTextSearchFollowers, "Lu")
        activity.click(R.id.imageViewSearchHeadboard)
        activity.results()[0].performClick()
        // Once a result row is clicked, the list is empty.
        assertEquals(0, activity.results().size)

        // Runs the same instance through stop and restart; a new search must still fill the list
        // afterwards.
        controller.pause().stop().restart().start().resume()
        idle()
        activity.type(R.id.editTextSearchFollowers, "Ma")
        activity.click(R.id.imageViewSearchHeadboard)
        // In people mode, "Ma" matches only marta.
        assertEquals(listOf("marta"), activity.results().map { it.text(R.id.textViewAliasFollowers) })
    }

    @Test
    fun emptyPeopleQueryIsRefused() {
        search(1, "")
        assertEquals("Introduce un nombre para poder buscar", latestToast())
    }

    @Test
    fun placesByCityAndByNameLeaveOutPrivateOnes() {
        // Matching ignores case: "sevi" finds Sevilla and "ALCA" finds Alcazaba. The private Casa
        // in Sevilla is not listed.
        assertEquals(listOf("Torre del Oro"), search(2, "sevi").results().map { it.text(R.id.txtTittleDetail) })
        val byName = search(3, "ALCA")
        assertEquals(listOf("Alcazaba"), byName.results().map { it.text(R.id.txtTittleDetail) })

        byName.results()[0].performClick()
        // A place row opens its owner's profile, with the owner's uid as idUser.
        assertEquals(luis, shadowOf(byName).nextStartedActivity.getStringExtra("idUser"))
    }
}
