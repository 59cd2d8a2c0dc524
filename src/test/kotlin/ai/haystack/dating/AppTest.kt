package ai.haystack.dating

import ai.haystack.dating.activities.MainActivity
import ai.haystack.dating.api.API
import android.graphics.Bitmap
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import com.facebook.AccessToken
import com.squareup.picasso.Picasso
import java.io.File
import java.util.concurrent.ThreadPoolExecutor
import matchservice.MatchServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app as Robolectric starts it from the manifest, against the match-service replacement. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        val server: MatchServer by lazy { MatchServer.start() }
    }

    val app: App get() = App.getInstance()

    @Before
    fun startServer() {
        server
    }

    /**
     * Statics outlive the test's App: the next App.onCreate sets Picasso's singleton again, and
     * background work still running, such as a search's status polling, would answer into the next test.
     */
    @After
    fun clearProcessState() {
        val backgroundPool = Class.forName("org.jetbrains.anko.AsyncKt").getDeclaredField("backgroundPool")
                .apply { isAccessible = true }.get(null) as ThreadPoolExecutor
        waitFor { backgroundPool.activeCount == 0 && shadowOf(Looper.getMainLooper()).isIdle }
        clearPicasso()
        AccessToken.setCurrentAccessToken(null)
    }

    fun clearPicasso() = Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)

    fun signIn() {
        AccessToken.setCurrentAccessToken(AccessToken("social-token", setOf("user_photos")))
        assertTrue(API.login())
    }

    /** Home as a signed-in user reaches it, loaded, with the paywall it starts for a non-pro user taken off the started list. */
    fun home(): ActivityController<MainActivity> {
        signIn()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { home.get().freeSearches.isNotEmpty() }
        shadowOf(home.get()).nextStartedActivity
        return home
    }

    /** Runs the main thread's posted work until the background work it waits on has answered. */
    fun <T> waitFor(value: () -> T?): T {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { if (it != false) return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    fun photo(width: Int, height: Int, colour: Int): String {
        val file = File.createTempFile("photo", ".jpg")
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(colour)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file.absolutePath
    }

    fun itemAt(recyclerView: RecyclerView, position: Int): View {
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        recyclerView.layout(0, 0, 320, 4000)
        return recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
    }
}
