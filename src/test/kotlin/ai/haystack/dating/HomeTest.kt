package ai.haystack.dating

import ai.haystack.dating.activities.LoginActivity
import ai.haystack.dating.activities.MainActivity
import ai.haystack.dating.activities.PaywallActivity
import ai.haystack.dating.activities.ResultsActivity
import ai.haystack.dating.fragments.RateFragment
import android.content.Intent
import android.support.v7.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HomeTest : AppTest() {

    private fun loadedHome(): MainActivity {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.freeSearches.size == 3 }
        return main
    }

    @Test
    fun homeListsHeaderAdsThenFreeSearchesAndSendsANonProUserToThePaywallOnce() {
        val main = loadedHome()
        assertEquals(listOf(2, 3), main.ads.map { it.getInt("type") })
        assertEquals(1 + 2 + 3, main.adapter.itemCount)
        assertEquals(PaywallActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        main.requestFreeSearches()
        waitFor { main.progressDialog?.isShowing == false }
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun gridTapsOpenTheAdTheRequestScreenAndTheCelebrityResults() {
        val main = home().get()
        val grid = main.findViewById<RecyclerView>(R.id.recyclerView)

        itemAt(grid, 1).performClick()
        val ad = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, ad.action)
        assertTrue(ad.dataString!!.endsWith("/offer"))

        itemAt(grid, 2).performClick()
        shadowOf(main.mainLooper).idle()
        val rate = main.supportFragmentManager.findFragmentById(R.id.container_main_fragment) as RateFragment
        assertFalse(rate.showLove)

        itemAt(grid, 3).performClick()
        val results = shadowOf(main).nextStartedActivity
        assertEquals(ResultsActivity::class.java.name, results.component!!.className)
        assertEquals("celebrity-0", results.getStringExtra("searchToken"))
        assertTrue(results.getBooleanExtra("ForCelebrities", false))
    }

    @Test
    fun aFailedLoadReturnsToSignInAndBackTwiceExits() {
        // Without a social sign-in the server's login refuses, so the expired session can't renew.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.isFinishing }
        assertEquals("Please try again.", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val home = home().get()
        home.onBackPressed()
        assertFalse(home.isFinishing)
        assertEquals("Press one more time to exit", ShadowToast.getTextOfLatestToast())
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }
}
