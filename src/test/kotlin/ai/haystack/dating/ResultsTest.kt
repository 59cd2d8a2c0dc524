/*
 * Tests ResultsActivity against server search tokens. results() launches it with a token, an ad
 * image URL, the celebrity flag and a 300x300 photo, then waits for loading to end.
 * tapFirstMatch() clicks the first row and returns whatever fragment fills the mini-paywall
 * container, which the callers cast. The token "celebrity-0" gives four matches. Those matches are
 * counted and shared, and the first one opens a profile if the user is pro, or a paywall
 * otherwise. An empty real search and an unknown token each end in a toast, and the unknown token
 * also closes the screen.
 */
package ai.haystack.dating

import ai.haystack.dating.activities.ResultsActivity
import ai.haystack.dating.activities.SearchInfo
import ai.haystack.dating.api.API
import ai.haystack.dating.fragments.PaywallMiniFragment
import ai.haystack.dating.fragments.ProfileFragment
import ai.haystack.dating.fragments.RateFragment
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ResultsTest : AppTest() {

    private fun results(searchToken: String, forCelebrities: Boolean = true): ResultsActivity {
        val intent = Intent().putExtra("searchToken", searchToken).putExtra("url", API.BaseImageUrl + "adImage")
                .putExtra("ForCelebrities", forCelebrities).putExtra("photoPath", photo(300, 300, Color.LTGRAY))
        val results = Robolectric.buildActivity(ResultsActivity::class.java, intent).setup().get()
        // The comparison is false while loadingView is null, so this waits until the view exists
        // and is hidden.
        waitFor { results.loadingView?.isShowing == false }
        return results
    }

    private fun tapFirstMatch(results: ResultsActivity): android.support.v4.app.Fragment {
        itemAt(results.findViewById<RecyclerView>(R.id.recyclerView_result), 0).performClick()
        // Which fragment appears depends on the app's pro state.
        return waitFor { results.supportFragmentManager.findFragmentById(R.id.container_paywall_mini_fragment) }
    }

    @Test
    fun celebrityResultsAreCountedAndShared() {
        signIn()
        val results = results("celebrity-0")
        assertEquals("4 Similar Faces Found", results.findViewById<TextView>(R.id.textView5).text.toString())
        assertEquals(4, results.results.size)

        results.findViewById<Button>(R.id.share_btn_result).performClick()
        // The started intent wraps the share intent under EXTRA_INTENT, as a chooser does.
        val share = waitFor { shadowOf(results).nextStartedActivity }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The link's base is BaseUrl with its "main/v1/" suffix removed, followed by "share/" and
        // the token, so a base ending ".../main/v1/" becomes ".../share/celebrity-0".
        assertEquals("I found 4 similar faces: " + API.BaseUrl.removeSuffix("main/v1/") + "share/celebrity-0",
                share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun anEmptySearchSaysSoAndAFailedLoadCloses() {
        signIn()
        app.bitmap = null
        // A real upload and face search give a token for a plain grey photo; the asserts show that
        // it finds no results.
        val pid = API.uploadPicture(android.graphics.BitmapFactory.decodeFile(photo(300, 300, Color.LTGRAY))).second!!.getString("pid")
        val token = API.searchFace(SearchInfo(photoID = pid, zip = "55555")).second!!.getString("searchToken")
        // The celebrity flag is false here, unlike the default.
        val empty = results(token, false)
        assertEquals("No Search Results", ShadowToast.getTextOfLatestToast())
        assertEquals(0, empty.results.size)

        // An unknown token fails to load, which shows a toast and finishes the activity.
        val failed = results("unknown")
        assertEquals("Bad Internet Connection", ShadowToast.getTextOfLatestToast())
        assertTrue(failed.isFinishing)
    }

    @Test
    fun aProTapShowsTheProfileWithItsLinkAndRateButton() {
        signIn()
        // Being pro is what makes the tap below show ProfileFragment rather than
        // PaywallMiniFragment.
        app.setPro(1)
        val results = results("celebrity-0")
        val profile = tapFirstMatch(results) as ProfileFragment
        val view = profile.view!!
        assertEquals("Anna, 21", view.findViewById<TextView>(R.id.name_text_view).text.toString())

        view.findViewById<Button>(R.id.view_on_btn).performClick()
        val link = waitFor { shadowOf(results).nextStartedActivity }
        // "View on" opens the first match's profile link, ending in "/profiles/profile-0".
        assertTrue(link.dataString!!.endsWith("/profiles/profile-0"))

        view.findViewById<Button>(R.id.rate_btn).performClick()
        // The rate button replaces the profile in the same container.
        assertTrue(waitFor { results.supportFragmentManager.findFragmentById(R.id.container_paywall_mini_fragment) } is RateFragment)
    }

    @Test
    fun aNonProTapShowsTheMiniPaywallWithTheScreenshot() {
        signIn()
        val paywall = tapFirstMatch(results("celebrity-0")) as PaywallMiniFragment
        val screenshot = paywall.view!!.findViewById<ImageView>(R.id.imageView3).drawable as BitmapDrawable
        // The screenshot is 256 pixels wide, although the photo was 300 wide.
        assertEquals(256, screenshot.bitmap.width)
    }
}
