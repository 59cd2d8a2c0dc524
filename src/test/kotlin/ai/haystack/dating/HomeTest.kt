/*
 * Drives the home screen, MainActivity, against the match-service server. The tests cover what its
 * grid holds once loaded, where each kind of tile leads, and that broadcasts from senders without
 * the app's permission are ignored. They also cover what a failed load and the back button do. The
 * failed-load case starts without a social sign-in, so the server will not renew its session.
 */
package ai.haystack.dating

import ai.haystack.dating.activities.LoginActivity
import ai.haystack.dating.activities.MainActivity
import ai.haystack.dating.activities.PaywallActivity
import ai.haystack.dating.activities.ResultsActivity
import ai.haystack.dating.activities.SearchInfo
import ai.haystack.dating.dataHolders.HaystackPacket
import ai.haystack.dating.fragments.RateFragment
import android.content.Intent
import android.graphics.Color
import android.widget.ImageView
import android.support.v7.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class HomeTest : AppTest() {

    private fun loadedHome(): MainActivity {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until all three free searches have arrived, not just the first.
        waitFor { main.freeSearches.size == 3 }
        return main
    }

    @Test
    fun homeListsHeaderAdsThenFreeSearchesAndSendsANonProUserToThePaywallOnce() {
        val main = loadedHome()
        // Two ads come back, of types 2 and 3, in that order.
        assertEquals(listOf(2, 3), main.ads.map { it.getInt("type") })
        // One header row plus two ads plus three free searches gives six rows.
        assertEquals(1 + 2 + 3, main.adapter.itemCount)
        // A non-pro user is sent to the paywall on the first load.
        assertEquals(PaywallActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        main.requestFreeSearches()
        waitFor { main.progressDialog?.isShowing == false }
        // After a second load has finished, shown by its progress dialog closing, no paywall has
        // been started again.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun gridTapsOpenTheAdTheRequestScreenAndTheCelebrityResults() {
        val main = home().get()
        val grid = main.findViewById<RecyclerView>(R.id.recyclerView)

        // Position 0 is the header, so 1 is the first ad, which opens its link with ACTION_VIEW.
        itemAt(grid, 1).performClick()
        val ad = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, ad.action)
        assertTrue(ad.dataString!!.endsWith("/offer"))

        // Position 2 is the second ad, of type 3, which shows RateFragment with showLove off.
        itemAt(grid, 2).performClick()
        shadowOf(main.mainLooper).idle()
        val rate = main.supportFragmentManager.findFragmentById(R.id.container_main_fragment) as RateFragment
        assertFalse(rate.showLove)

        // Position 3 is the first free search, which opens ResultsActivity for celebrities with
        // that search's token.
        itemAt(grid, 3).performClick()
        val results = shadowOf(main).nextStartedActivity
        assertEquals(ResultsActivity::class.java.name, results.component!!.className)
        assertEquals("celebrity-0", results.getStringExtra("searchToken"))
        assertTrue(results.getBooleanExtra("ForCelebrities", false))

        // The ad's row rebound to a request ad without its image keeps neither the ad's picture nor its tap.
        val row = grid.findViewHolderForAdapterPosition(1)!!
        main.adapter.ads = arrayListOf(HaystackPacket().apply { Add("type", 3); Add("payload", "false") })
        main.adapter.onBindViewHolder(row, 1)
        val image = row.itemView.findViewById<ImageView>(R.id.imgView_item_main)
        assertNull(image.drawable)
        image.performClick()
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun broadcastsFromOtherAppsReachNoReceiver() {
        val main = home().get()
        // Senders that, like any other app, don't hold the app's signature permission.
        val granted = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        granted.requestedPermissions = arrayOf()
        app.sendBroadcast(Intent(MainActivity.FACE_SELECTED_FILTER).putExtra("photoPath", photo(300, 200, Color.LTGRAY)))
        app.sendBroadcast(Intent(MainActivity.SEARCH_INTENT_FILTER).putExtra("searchInfo", SearchInfo(photoID = "unknown")))
        app.sendBroadcast(Intent(MainActivity.PUSH_INTENT_FILTER).putExtra("url", server.pushUrl("Forged")))
        // The sleep and idle give any receiver, and work it might start, time to answer before the
        // checks that nothing happened.
        Thread.sleep(300)
        shadowOf(main.mainLooper).idle()
        // No activity, toast or dialog means none of the three receivers acted.
        assertNull(shadowOf(main).nextStartedActivity)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun aFailedLoadReturnsToSignInAndBackTwiceExits() {
        // Without a social sign-in the server's login refuses, so the expired session can't renew.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The failed load shows a toast, starts the sign-in screen and finishes home.
        waitFor { main.isFinishing }
        assertEquals("Please try again.", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val home = home().get()
        // The first back press only warns, and the second, straight after it, finishes.
        home.onBackPressed()
        assertFalse(home.isFinishing)
        assertEquals("Press one more time to exit", ShadowToast.getTextOfLatestToast())
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }
}
