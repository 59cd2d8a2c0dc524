/*
 * Tests the search flow between SearchActivity, MainActivity and FaceSelectActivity. The search
 * screen uploads its photo, and its button broadcasts the user's SearchInfo to MainActivity under
 * SEARCH_INTENT_FILTER. MainActivity then starts a CLEAR_TOP intent. Only when that intent is
 * handed back through controller.newIntent does MainActivity start the next screen, either results
 * or face selection. Cancelling, by the button's second tap or by back, sets app.cancelSearch.
 * Search errors show toasts, and a photo with several faces sends the face rectangles to
 * FaceSelectActivity, which returns a crop of the tapped face or cancels.
 */
package ai.haystack.dating

import ai.haystack.dating.activities.FaceSelectActivity
import ai.haystack.dating.activities.MainActivity
import ai.haystack.dating.activities.ResultsActivity
import ai.haystack.dating.activities.SearchActivity
import ai.haystack.dating.activities.SearchInfo
import ai.haystack.dating.api.API
import ai.haystack.dating.utilities.Helper
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import ai.haystack.dating.customViews.ArcView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

class SearchTest : AppTest() {

    /**
     * Set by main(); any test that calls controller.newIntent must call main() first.
     */
    private lateinit var controller: ActivityController<MainActivity>

    private fun main(): MainActivity {
        controller = home()
        return controller.get()
    }

    private fun searchScreen(photoPath: String): SearchActivity {
        val search = Robolectric.buildActivity(SearchActivity::class.java,
                Intent().putExtra("photoPath", photoPath)).setup().get()
        // The screen is ready once its photo upload has filled searchInfo.photoID.
        waitFor { search.searchInfo.photoID.isNotEmpty() }
        return search
    }

    private fun uploaded(photoPath: String): String {
        // The photo is resized to the default size, kept in app.bitmap, and that same bitmap is
        // uploaded; the server's "pid" is returned.
        val bitmap = Helper.resizeImage(photoPath, Helper.DEFAULT_IMAGE_WIDTH, Helper.DEFAULT_IMAGE_HEIGHT)
        app.bitmap = bitmap
        return API.uploadPicture(bitmap).second!!.getString("pid")
    }

    /**
     * Each call removes the intent it returns, so repeated calls walk the started intents in
     * order.
     */
    private fun nextStarted(main: MainActivity) = waitFor { shadowOf(main).nextStartedActivity }

    @Test
    fun aSearchSendsTheUsersChoicesAndEndsOnItsResults() {
        val main = main()
        val search = searchScreen(photo(400, 300, Color.LTGRAY))
        // After one tap on btnMale, the SearchInfo that is sent has includingMale false and
        // includingFemale true, and the ages stay 18 to 99.
        search.findViewById<Button>(R.id.btnMale).performClick()
        search.findViewById<EditText>(R.id.etZip).setText("10001")
        search.findViewById<Button>(R.id.search_btn).performClick()

        // The last broadcast with this action is taken.
        val sent = shadowOf(app).broadcastIntents.last { it.action == MainActivity.SEARCH_INTENT_FILTER }
                .getParcelableExtra<SearchInfo>("searchInfo")!!
        assertEquals(listOf(search.searchInfo.photoID, "10001", 18, 99, false, true),
                listOf(sent.photoID, sent.zip, sent.minAge, sent.maxAge, sent.includingMale, sent.includingFemale))

        var done = nextStarted(main)
        // Intents started before the CLEAR_TOP_FOR_RESULT_FILTER one are skipped.
        while (done.action != MainActivity.CLEAR_TOP_FOR_RESULT_FILTER) done = nextStarted(main)
        // Delivering the intent back is what makes MainActivity start ResultsActivity, with the
        // same searchToken and ForCelebrities false.
        controller.newIntent(done)
        val results = nextStarted(main)
        assertEquals(ResultsActivity::class.java.name, results.component!!.className)
        assertEquals(done.getStringExtra("searchToken"), results.getStringExtra("searchToken"))
        assertFalse(results.getBooleanExtra("ForCelebrities", true))
    }

    @Test
    fun theSearchButtonThenCancelsAndBackCancelsToo() {
        main()
        val search = searchScreen(photo(400, 300, Color.LTGRAY))
        val button = search.findViewById<Button>(R.id.search_btn)
        button.performClick()
        // Running a second of main-looper time lets the search add its ArcView and relabel the
        // button.
        shadowOf(search.mainLooper).idleFor(Duration.ofSeconds(1))
        val root = search.findViewById<ViewGroup>(R.id.rootLayout)
        assertTrue((0 until root.childCount).any { root.getChildAt(it) is ArcView })
        assertEquals("Cancel Search", button.text.toString())
        // The second tap cancels: it sets app.cancelSearch and finishes the screen.
        button.performClick()
        assertTrue(app.cancelSearch)
        assertTrue(search.isFinishing)

        val again = searchScreen(photo(400, 300, Color.LTGRAY))
        // A new search screen resets the flag, and back sets it again.
        assertFalse(app.cancelSearch)
        again.onBackPressed()
        assertTrue(app.cancelSearch)
    }

    @Test
    fun searchErrorsSayWhatWentWrongAndSeveralFacesOpenTheFaceSelection() {
        val main = main()
        // The photo ID "unknown" gives the "Please try again" toast.
        main.searchFace(SearchInfo(photoID = "unknown"))
        waitFor { ShadowToast.getTextOfLatestToast() }
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast())

        // An all-black 300x300 photo gives "No faces found in photo".
        main.searchFace(SearchInfo(photoID = uploaded(photo(300, 300, Color.BLACK))))
        waitFor { ShadowToast.getTextOfLatestToast() == "No faces found in photo" }

        // photoDesPath is set before the search so that the face-selection intent carries it. A
        // 600x200 photo gives three 200x200 squares side by side, at x 0, 200 and 400.
        main.photoDesPath = photo(600, 200, Color.LTGRAY)
        main.searchFace(SearchInfo(photoID = uploaded(main.photoDesPath)))
        val several = nextStarted(main)
        assertEquals(MainActivity.CLEAR_TOP_FOR_MUTI_FACE_SELECTED_FILTER, several.action)
        controller.newIntent(several)
        val select = nextStarted(main)
        assertEquals(FaceSelectActivity::class.java.name, select.component!!.className)
        assertEquals(main.photoDesPath, select.getStringExtra("photoPath"))
        @Suppress("UNCHECKED_CAST")
        val rects = select.getSerializableExtra("rects") as ArrayList<RectF>
        assertEquals(listOf(RectF(0f, 0f, 200f, 200f), RectF(200f, 0f, 400f, 200f), RectF(400f, 0f, 600f, 200f)), rects)
    }

    @Test
    fun faceSelectionReturnsTheTappedFaceOrCancels() {
        val rects = arrayListOf(RectF(0f, 0f, 200f, 200f), RectF(200f, 0f, 400f, 200f))
        val intent = Intent().putExtra("rects", rects).putExtra("photoPath", photo(400, 200, Color.LTGRAY))
        val select = Robolectric.buildActivity(FaceSelectActivity::class.java, intent).setup().get()
        val grid = select.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { grid.adapter.itemCount == 2 }
        // Item 1 is the rectangle from x 200 to 400, so the returned crop is 200 pixels wide;
        // resizing within 1024 keeps that width.
        itemAt(grid, 1).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        val face = shadowOf(select).resultIntent.getStringExtra("photoPath")!!
        assertEquals(200, Helper.resizeImage(face, 1024, 1024).width)

        app.bitmap = null
        val cancel = Robolectric.buildActivity(FaceSelectActivity::class.java, intent).setup().get()
        cancel.findViewById<Button>(R.id.cancelBtn_face_select).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).resultCode)
        assertTrue(cancel.isFinishing)
        // Cancelling the second screen leaves the first selection's crop file in place.
        assertTrue(File(face).exists())
    }
}
